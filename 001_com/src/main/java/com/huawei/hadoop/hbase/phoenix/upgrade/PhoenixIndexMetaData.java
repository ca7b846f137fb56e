package com.huawei.hadoop.hbase.phoenix.upgrade;

import com.google.common.base.Strings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

/**
 * This class represents the object of per phoenix index.
 *
 */
public class PhoenixIndexMetaData implements WritableComparable<PhoenixIndexMetaData> {

    private Text tableSchema = new Text();
    private Text tableName = new Text();
    private Text indexName = new Text();
    private Text indexedColumns = new Text();
    private Text indexNameWithSchema = new Text();
    private Text tableNameWithSchema = new Text();
    private BooleanWritable schemaEnabled = new BooleanWritable(true);
    private String columnsSeparator = ",";

    /**
     * Construct function
     * 
     * @param tableSchema
     *            table schema, schema is disabled when null or empty
     * @param indexName
     *            index name
     */
    public PhoenixIndexMetaData(String tableSchema, String indexName) {

        // The schema flag must be settled before the lines below, which read it. A null or empty
        // schema turns it off.
        if (Strings.isNullOrEmpty(tableSchema)) {
            setSchemaEnabled(false);
        }
        // With the schema off, the stored schema is "", so compareTo sorts all such indexes
        // together.
        this.tableSchema = new Text(!isSchemaEnabled() ? "" : tableSchema);
        this.indexName = new Text(indexName);
        // For example, schema "S" and index "IDX" give "S.IDX". With no schema it is just "IDX".
        this.indexNameWithSchema = new Text(
                !isSchemaEnabled() ? indexName : (tableSchema + "." + indexName));
    }

    /**
     * Default construct function
     */
    public PhoenixIndexMetaData() {
    }

    /**
     * Set column separator
     * 
     * @param separator
     *            column separator
     */
    public void setColumnsSeparator(String separator) {
        this.columnsSeparator = separator;
        // A null or empty separator falls back to ",". The separator is not written by write, so a
        // read-back object keeps "," until it is set again.
        if (Strings.isNullOrEmpty(columnsSeparator)) {
            this.columnsSeparator = ",";
        }
    }

    /**
     * Append one column to indexedColumns
     * 
     * @param column
     *            new column
     */
    public void appendIndexedColumn(String column) {
        // The first column is stored as given, and later ones are joined by the separator.
        // Appending "A" then "B" gives "A,B".
        if ((null == this.indexedColumns) || (this.indexedColumns.toString().equals(""))) {
            this.indexedColumns = new Text(column);
        } else {
            this.indexedColumns = new Text(this.indexedColumns.toString() + this.columnsSeparator + column);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // The read order must match write exactly. It is not declaration order: the qualified
        // table name comes before the flag and the qualified index name.
        tableSchema.readFields(in);
        tableName.readFields(in);
        indexName.readFields(in);
        indexedColumns.readFields(in);
        tableNameWithSchema.readFields(in);
        schemaEnabled.readFields(in);
        indexNameWithSchema.readFields(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The order must stay in step with readFields. Reordering breaks reading of data that was
        // already written.
        tableSchema.write(out);
        tableName.write(out);
        indexName.write(out);
        indexedColumns.write(out);
        tableNameWithSchema.write(out);
        schemaEnabled.write(out);
        indexNameWithSchema.write(out);
    }

    /**
     * Only schema and index name are compared. Table name and columns are ignored, so two entries
     * that differ only there compare as 0.
     */
    @Override
    public int compareTo(PhoenixIndexMetaData o) {
        int cmp = this.tableSchema.compareTo(o.getTableSchema());
        if (0 != cmp) {
            return cmp;
        }
        return this.indexName.compareTo(o.getIndexName());
    }

    /**
     * Get schemaEnable
     * 
     * @return schemaEnabled
     */
    public boolean isSchemaEnabled() {
        return this.schemaEnabled.get();
    }

    /**
     * Set schemaEnable
     * 
     * @param schemaEnabled
     *            new schemaEnabled
     */
    public void setSchemaEnabled(boolean schemaEnabled) {
        // Names derived earlier are not rebuilt. They keep the flag that was in force when they
        // were built.
        this.schemaEnabled = new BooleanWritable(schemaEnabled);
    }

    /**
     * Get table name
     * 
     * @return tableName
     */
    public Text getTableName() {
        return this.tableName;
    }

    /**
     * Set table name
     * 
     * @param tableName
     *            new table name
     */
    public void setTableName(String tableName) {
        // The qualified name uses the schema and flag at the time of the call. For example, schema
        // "S" and table "T" give "S.T".
        this.tableName = new Text(tableName);
        this.tableNameWithSchema = new Text(!isSchemaEnabled() ? this.tableName.toString()
                : this.tableSchema.toString() + "." + this.tableName.toString());
    }

    /**
     * Get table schema
     * 
     * @return table schema
     */
    public Text getTableSchema() {
        return this.tableSchema;
    }

    /**
     * Get index name
     * 
     * @return index name
     */
    public Text getIndexName() {
        return this.indexName;
    }

    /**
     * Get index name
     * 
     * @return index name
     */
    public String getIndexNameStr() {
        return this.indexName.toString();
    }

    /**
     * Get index name with schema
     * 
     * @return index name with schema
     */
    public String getIndexNameWithSchemaStr() {
        return this.indexNameWithSchema.toString();
    }

    /**
     * Get index columns
     * 
     * @return index columns
     */
    public String getIndexedColumns() {
        return this.indexedColumns.toString();
    }

    /**
     * Get table name with schema
     * 
     * @return table name with schema
     */
    public String getTableNameWithSchema() {
        return tableNameWithSchema.toString();
    }

    /**
     * Generate the DDL sql of creating index, ready to execute
     * 
     * @return the DDL sql of creating index
     */
    public String exportCreateIndexDDLSync() {
        // The index name stays unqualified while the table is qualified. The column list is
        // inserted verbatim, for example "CREATE LOCAL INDEX IDX ON S.T (A,B)".
        return "CREATE LOCAL INDEX " + getIndexNameStr() + " ON " + getTableNameWithSchema() + " ("
                + getIndexedColumns() + ")";
    }

    /**
     * Generate the DDL sql of creating index async, ready to execute
     * 
     * @return the DDL sql of creating index async
     */
    public String exportCreateIndexDDLAsync() {
        return "CREATE LOCAL INDEX " + getIndexNameStr() + " ON " + getTableNameWithSchema() + " ("
                + getIndexedColumns() + ") ASYNC";
    }

    /**
     * Generate the DDL sql of dropping index, ready to execute
     * 
     * @return the DDL sql of dropping index
     */
    public String exportDropIndexDDL() {
        return "DROP INDEX " + getIndexNameStr() + " ON " + getTableNameWithSchema();
    }

    /**
     * Generate the log message of phoenix index meta data
     * 
     * @return message of phoenix index meta data
     */
    public String getIndexMetaDataMsg() {
        return "indexName=" + getIndexNameStr() + ", tableNameWithSchema=" + getTableNameWithSchema()
                + ", indexedColumns=" + getIndexedColumns();
    }
}
