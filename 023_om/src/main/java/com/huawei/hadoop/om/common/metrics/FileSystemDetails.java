/*
 * Holds one file system's name, mount point, free space and total space. It can be sent as a
 * Hadoop Writable, through Java serialization, or as XML. NodeMetrics keeps an array of these and
 * sums their space into its disk totals. write and readFields share one field order: name, free
 * space, total space, mount point.
 */
package com.huawei.hadoop.om.common.metrics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

@XmlRootElement(name = "fileSystemDetails")
@XmlAccessorType(XmlAccessType.FIELD)
public class FileSystemDetails implements Writable, Serializable {

	private static final long serialVersionUID = 1L;
	private String filesystemName;
	private long freeSpace;
	private long totalSpace;
	private String mountPoint;

	/**
	 * ArrayWritable.readFields in NodeMetrics creates elements by reflection from this class,
	 * which requires this no-argument constructor.
	 */
	public FileSystemDetails() {
		super();
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public String getFilesystemName() {
		return filesystemName;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	/**
	 * The parameter order is totalSpace before freeSpace, the reverse of the serialized order.
	 * Callers must pass the values positionally in this order.
	 */
	public FileSystemDetails(String filesystemName, long totalSpace,
			long freeSpace, String mountPoint) {
		super();
		this.filesystemName = filesystemName;
		this.freeSpace = freeSpace;
		this.totalSpace = totalSpace;
		this.mountPoint = mountPoint;
	}

	@Override
	public void readFields(DataInput dataInput) throws IOException {
		this.filesystemName = WritableUtils.readString(dataInput);
		// Space values use fixed 8-byte longs rather than variable-length encoding. They are read
		// free space first, matching write.
		this.freeSpace = dataInput.readLong();
		this.totalSpace = dataInput.readLong();
		this.mountPoint = WritableUtils.readString(dataInput);

	}

	@Override
	public void write(DataOutput dataOutput) throws IOException {
		WritableUtils.writeString(dataOutput, this.filesystemName);
		dataOutput.writeLong(this.freeSpace);
		dataOutput.writeLong(this.totalSpace);
		WritableUtils.writeString(dataOutput, this.mountPoint);

	}

}
