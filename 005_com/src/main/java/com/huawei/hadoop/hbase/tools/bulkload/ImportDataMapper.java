/*
 * Turns each text line of an import job into an HBase row key and packed column bytes, emitted as
 * a pair of ImmutableBytesWritable. setup first reads the separator, the bad-line policy and the
 * user-defined handler flags. It then gets the regulations from ImportData.Parser, builds the
 * row-key and composite handlers, and opens the bad-line counter and optional output file. map
 * splits a line and applies each regulation whose column count equals the field count; a failing
 * line is either counted and recorded or the task is failed, per skipBadLines. Recorded lines are
 * buffered, written in batches, and the rest are flushed in cleanup.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.el.ElException;

public class ImportDataMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, ImmutableBytesWritable>{
	
	private static final Log LOG = LogFactory.getLog(ImportDataMapper.class);
	/**
	 * Buffered bad lines are written once 524,288 entries have piled up.
	 */
	private static final int BADLINE_FLUSH_COUNT = 512*1024;
	
	private String separator;
	private boolean skipBadLines;
	private boolean outputBadlines; 
	//line.separator is "\r\n" in Window, "\n" in Linux.
	private String badlineSeparator = System.getProperty("line.separator");
	private Configuration conf = null;
	/**
	 * Each regulation whose getColumnsNum equals the number of split fields is tried against a
	 * line in map.
	 */
	private RegulationDomain[] regulations;
	private Path badlinesOutPath;

	private Counter badLineCount;
	/**
	 * Bad lines waiting to be written; writeBadline drains it at BADLINE_FLUSH_COUNT or when
	 * called with null.
	 */
	private List<String> badlines = new ArrayList<String>(16);
	private boolean isUserDefinedRowkey;
	private boolean isUserDefinedComposite;
	private OutputStream out;
	private int bufferSize;
	private FileSystem fs;
	
	private RowkeyHandlerInterface rowkeyHandler = null;
	/**
	 * Stays null unless user-defined composite columns are enabled, and is passed to
	 * getColumnsBytes as it is.
	 */
	private CompositeHandlerInterface compositeHandler = null;
	private DefaultHandler defaultHandler = null;
	
	@Override
	protected void setup(Context context)throws IOException,InterruptedException{
		LOG.info("Setup map configuration.");
		conf = context.getConfiguration();
		
		// Must run before the parser and handler setup, since it sets the flags that
		// getRegulations, setupRowkey, setupComposite and setupBadlines read.
		this.doSetup();
		
		ImportData.Parser parser = new ImportData.Parser(conf);
		regulations = parser.getRegulations(isUserDefinedRowkey, isUserDefinedComposite);
		
		setupRowkey();
		setupComposite();
		defaultHandler = new DefaultHandler();
		
		setupBadlines(context);
	}
	
	private void setupRowkey(){
		if(isUserDefinedRowkey){
			String rowkeyClassName = conf.get("import.rowkey.class");
			try {
				// The class is built with its no-argument constructor; the three reflection
				// failures are wrapped in BulkloadRuntimeException, which fails setup.
				rowkeyHandler = (RowkeyHandlerInterface)(Class.forName(rowkeyClassName).newInstance());
			} catch (InstantiationException e) {
				throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
			} catch (IllegalAccessException e) {
				throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
			} catch (ClassNotFoundException e) {
				throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
			}
		}else{
			rowkeyHandler = new DefaultHandler();
		}
	}
	
	private void setupComposite(){
		if(isUserDefinedComposite){
			String compositeClassName = conf.get("import.composite.column.class");
			try {
				compositeHandler = (CompositeHandlerInterface)(Class.forName(compositeClassName).newInstance());
			} catch (InstantiationException e) {
				throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
			} catch (IllegalAccessException e) {
				throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
			} catch (ClassNotFoundException e) {
				throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
			}
		}
	}
	
	protected void setupBadlines(Context context)throws IOException{
		LOG.info("Setup badline output.");
		if(null==context){
			throw new BulkloadRuntimeException("Context is null. This should happen.");
		}
		
		// Fetched whatever the skip setting is, because map and incrementBadLineCount increment it
		// in every bad-line path.
		badLineCount = context.getCounter("ImportData", "Bad Lines");
		
		if(skipBadLines){
			String badlineOutput = conf.get("import.bad.lines.output");
			// Bad lines are written only when they are skipped and an output directory is
			// configured; otherwise they are just counted.
			outputBadlines = !ContentUtil.isEmptyString(badlineOutput);
			
			if(outputBadlines){
				// Each task attempt gets its own file named by its attempt ID, so parallel or
				// retried attempts never share a file; create with overwrite true replaces an
				// existing one.
				badlinesOutPath = new Path(new Path(badlineOutput), 
											String.valueOf(context.getTaskAttemptID()));
				fs = badlinesOutPath.getFileSystem(conf);
				
				bufferSize = conf.getInt("import.bad.lines.buffersize", ImportData.DEFAULT_BUFFER_SIZE);
				out = fs.create(badlinesOutPath, true, bufferSize);
			}
		}
	}
	
	protected void doSetup(){
		// The separator is stored Base64-encoded and decoded to a string, so a value that decodes
		// to "," splits on commas; when it is absent, a tab is used.
		separator = conf.get("import.separator");
		if(null == separator){
			separator = "\t";
		}else{
			byte[] decodeSep = Base64.getDecoder().decode(separator);
			if(null == decodeSep){
				separator = "\t";
			}else{
				separator = Bytes.toString(decodeSep);
			}
		}
		
		// Defaults: bad lines are skipped, and both handler kinds are the built-in ones.
		skipBadLines = conf.getBoolean("import.skip.bad.lines", true);
		
		isUserDefinedRowkey = conf.getBoolean("user.defined.rowkey", false);
		isUserDefinedComposite = conf.getBoolean("user.defined.composite.column", false);
		
	}
	
	@Override
	protected void map(LongWritable offset, Text value, Context context)
			throws IOException {

		boolean isDebugEnabled = LOG.isDebugEnabled();
		String content = value.toString();
		
		// An empty line follows the same skip-or-fail policy as any other bad line.
		if (ContentUtil.isEmptyString(content)) {
			if(skipBadLines){
				if(outputBadlines){
					writeBadline(content);
				}
				badLineCount.increment(1);
				return;
			}else{
				String errorMsg = "Error : Found a empty line.";
				LOG.error(errorMsg);
				throw new IllegalArgumentException(errorMsg);
			}
		}

		List<String> colsValues = ContentUtil.devideString(content, separator);
		// A split that yields no fields counts as a bad line.
		if(colsValues.isEmpty()){
			if(skipBadLines){
				if(outputBadlines){
					writeBadline(content);
				}
				badLineCount.increment(1);
				return;
			}else{
				LOG.error("Error : Invalid line format.");
				throw new IllegalArgumentException("Error : Invalid line format.");
			}
		}
		String[] values = colsValues.toArray(new String[colsValues.size()]);
		
		byte[] rowkey = null;
		byte[] jointByteArray = null;
		int matchCount = 0;
		// There is no break, so every matching regulation is applied. For example, five fields
		// against regulations of 5, 5 and 3 columns gives two attempts, matchCount 2, and possibly
		// two outputs or two bad-line counts.
		for(RegulationDomain regulation : regulations){
			if(values.length == regulation.getColumnsNum()){
				matchCount += 1;
				try{
					if(regulation.isHasBadlines()){
						//judge whether the current line is a bad line.
						boolean isBadline = defaultHandler.isBadlines(values, regulation);
						if(skipBadLines && isBadline){
							if(outputBadlines){
								writeBadline(content);
							}
							badLineCount.increment(1);
							continue;
						}else if(!skipBadLines && isBadline){
							LOG.error("Error : Invalid line format, the line is :" + content);
							throw new IllegalArgumentException("Error : Invalid line format, the line is :" + content);
						}
					}

					//the line is not a bad line.
					rowkey = rowkeyHandler.getRowkeyBytes(values, regulation);
					if(null == rowkey){
						if(isDebugEnabled){
							LOG.debug("BadLine with rowKey as null, content: " + content);
						}
						
						LOG.error("Builder rowKey bytes error.");
						if(skipBadLines){
							if(outputBadlines){
								writeBadline(content);
							}
							badLineCount.increment(1);
						}else{
							LOG.error("Error : Invalid line format, the line is :" + content);
							throw new IllegalArgumentException("Error : Invalid line format, the line is :" + content);
						}
					}else{
						//获取columnValues
						jointByteArray = defaultHandler.getColumnsBytes(values, regulation, compositeHandler);
						if(null == jointByteArray){
							if(isDebugEnabled){
								LOG.debug("BadLine with column value as null, content: " + content);
							}
							LOG.error("Builder column value bytes error.");
							if(skipBadLines){
								if(outputBadlines){
									writeBadline(content);
								}
								badLineCount.increment(1);
							}else{
								LOG.error("Error : Invalid line format, the line is :" + content);
								throw new IllegalArgumentException("Error : Invalid line format, the line is :" + content);
							}
						}else{
							context.write(new ImmutableBytesWritable(rowkey),
									new ImmutableBytesWritable(jointByteArray));
						}
					}
				}catch(BadlinesException ex){
					LOG.error("Badline. " + ContentUtil.fixExceptionToIOE(ex));
					if(skipBadLines){
						if(outputBadlines){
							writeBadline(content);
						}
						badLineCount.increment(1);
					}else{
						LOG.error("Error : Invalid line format, the line is :" + content);
						throw new IllegalArgumentException("Error : Invalid line format, the line is :" + content + ". " + ContentUtil.fixExceptionToIOE(ex));
					}
				}catch(ElException ex){
					LOG.error("ElException : Invalid rowkey/badlines expression.");
					throw new IllegalArgumentException("Error : Invalid rowkey/badlines expression. " + ContentUtil.fixExceptionToIOE(ex));
				}catch(RuntimeException ex){
					LOG.error("RuntimeException : Invalid rowkey/badlines expression.");
					throw new IllegalArgumentException("Error : Invalid rowkey/badlines expression. " + ContentUtil.fixExceptionToIOE(ex));
				}catch (Exception ex) {
					// Remaining checked exceptions are wrapped so map can declare only
					// IOException.
					throw new IOException(ex);
				}
			}
		}
		
		// A line whose field count matches no regulation is handled as a bad line.
		if(0 == matchCount){
			LOG.info("No any rule match. Src data has " + values.length + " columns.");
			if(skipBadLines){
				if(outputBadlines){
					writeBadline(content);
				}
				badLineCount.increment(1);
			}else{
				throw new IllegalArgumentException("Invalid line format, the line is : "
										+ content + ". No any rule match.");
			}
		}

	}
	
	/**
	 * Buffers one line, or, given null, only flushes what is already buffered. cleanup calls it
	 * with null even when no output is configured; the list is then empty, so out is not touched.
	 */
	private void writeBadline(String content){
		if(null != content){
			badlines.add(content);
		}
		
		if(badlines.size() >= BADLINE_FLUSH_COUNT || null == content){
			try{
				for(String badline : badlines){
					// Each line is encoded with Bytes.toBytes and followed by the platform line
					// separator.
					byte[] b = Bytes.toBytes(badline + badlineSeparator);
					out.write(b, 0, b.length);
				}
			}catch(IOException e){
				LOG.error("out.write error while writing badline into HDFS.");
			}
			// Cleared even after a write error, so lines that failed to write are dropped rather
			// than retried.
			badlines.clear();
		}
	
	}
	
	@Override
	protected void cleanup(Context context) throws IOException,
			InterruptedException {
		LOG.info("write badlines and clean up.");
		// Flushes the last partial batch before the stream is closed.
		writeBadline(null);
		if(null != out){
			out.close();
		}		
	}

	public boolean getSkipBadLines() {
		return skipBadLines;
	}

	public Counter getBadLineCount() {
		return badLineCount;
	}
	
	/**
	 * Requires setup to have run, because badLineCount is assigned there.
	 */
	public void incrementBadLineCount(int count){
		badLineCount.increment(count);
	}
}
