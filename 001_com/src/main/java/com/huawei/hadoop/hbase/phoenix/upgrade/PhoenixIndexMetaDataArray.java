package com.huawei.hadoop.hbase.phoenix.upgrade;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Writable;

/**
 * This class represents the list of phoenix index objects
 *
 */
public class PhoenixIndexMetaDataArray extends ArrayWritable {

    /**
     * Array of phoenix index objects
     */
    private List<PhoenixIndexMetaData> metaArray = new ArrayList<PhoenixIndexMetaData>();

    /**
     * Construct function from strings
     * 
     * @param strings
     *            string values
     */
    public PhoenixIndexMetaDataArray(String[] strings) {
        // The values go only to the parent's storage. metaArray stays empty, so write emits a
        // count of 0.
        super(strings);
    }

    /**
     * Construct function
     * 
     * @param metaArray
     *            Array of phoenix index objects
     */
    public PhoenixIndexMetaDataArray(List<PhoenixIndexMetaData> metaArray) {
        // The given list is kept by reference, not copied.
        super(PhoenixIndexMetaData.class);
        this.metaArray = metaArray;
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        // The format is an int count followed by that many records, mirroring write. Entries are
        // appended to the current list without clearing it.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            PhoenixIndexMetaData meta = new PhoenixIndexMetaData();
            meta.readFields(in);
            this.metaArray.add(meta);
        }
    }

    /**
     * This acts on the parent's storage only. write and readFields use metaArray instead.
     */
    @Override
    public void set(Writable[] values) {
        super.set(values);
    }

    @Override
    public String[] toStrings() {
        return super.toStrings();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(this.metaArray.size());
        for (int i = 0; i < this.metaArray.size(); i++) {
            this.metaArray.get(i).write(out);
        }
    }

    /**
     * Get the metadata array
     * 
     * @return metadata array
     */
    public List<PhoenixIndexMetaData> getMetaArray() {
        // The live list is returned, so changes to it affect what write emits.
        return this.metaArray;
    }

    /**
     * Set the phoenix index metadata array
     * 
     * @param metaArray
     *            phoenix index metadata array
     */
    public void setMetaArray(List<PhoenixIndexMetaData> metaArray) {
        this.metaArray = metaArray;
    }
}
