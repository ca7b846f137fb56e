/*
 * Gathers a node's memory, swap, CPU, network and disk figures as strings, plus an ArrayWritable
 * of per-file-system details, and sends them as a Writable. Both full constructors store the given
 * array and then call setHardDiskSpace. That method drops null entries and derives the two disk
 * totals by summing. readFields does not recompute the totals; it takes them straight from the
 * stream. write and readFields must keep the same field order, with the file-system array last.
 */
package com.huawei.hadoop.om.common.metrics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class NodeMetrics implements Writable {

	private String availableMemory;
	private String totalMemory;
	private String availableSwapMemory;
	private String totalSwapMemory;
	private String totalHardDiskSpace;
	private String availableHardDiskSpace;
	private String noOfCPUs;
	private String cpuUsage;
	private String networkRead;
	private String networkWrite;
	/**
	 * Every constructor creates this with element class FileSystemDetails, so it is never null and
	 * readFields can build elements of that class.
	 */
	private ArrayWritable fsdetails;

	/**
	 * Used before readFields. The empty array lets getters work at once, while the disk totals
	 * stay null until data is read.
	 */
	public NodeMetrics() {
		fsdetails = new ArrayWritable(FileSystemDetails.class,
				new FileSystemDetails[0]);
	}

	/**
	 * This form leaves networkRead and networkWrite null, and write sends them as null strings.
	 */
	public NodeMetrics(String availableMemory, String totalMemory,
			String availableSwapMemory, String totalSwapMemory,
			String noOfCPUs, String cpuUsage, FileSystemDetails[] fsdetails) {
		super();
		this.availableMemory = availableMemory;
		this.totalMemory = totalMemory;
		this.availableSwapMemory = availableSwapMemory;
		this.totalSwapMemory = totalSwapMemory;
		this.noOfCPUs = noOfCPUs;
		this.cpuUsage = cpuUsage;
		this.fsdetails = new ArrayWritable(FileSystemDetails.class,
				new FileSystemDetails[0]);
		// ArrayUtils.isEmpty is true for a null or zero-length array. In that case the empty array
		// is kept, and setHardDiskSpace yields "0" for both totals.
		if (false == ArrayUtils.isEmpty(fsdetails)) {
			this.fsdetails.set(fsdetails);
		}
		setHardDiskSpace();
	}

	public NodeMetrics(String availableMemory, String totalMemory,
			String availableSwapMemory, String totalSwapMemory,
			String noOfCPUs, String cpuUsage, String networkRead,
			String networkWrite, FileSystemDetails[] fsdetails) {
		super();
		this.availableMemory = availableMemory;
		this.totalMemory = totalMemory;
		this.availableSwapMemory = availableSwapMemory;
		this.totalSwapMemory = totalSwapMemory;
		this.noOfCPUs = noOfCPUs;
		this.cpuUsage = cpuUsage;
		this.networkRead = networkRead;
		this.networkWrite = networkWrite;
		this.fsdetails = new ArrayWritable(FileSystemDetails.class,
				new FileSystemDetails[0]);
		if (false == ArrayUtils.isEmpty(fsdetails)) {
			this.fsdetails.set(fsdetails);
		}
		setHardDiskSpace();
	}

	public void setNetworkRead(String networkRead) {
		this.networkRead = networkRead;
	}

	// sums free and total space over all file systems
	private void setHardDiskSpace() {
		long freeSpace = 0;
		long totalSpace = 0;
		// The cast holds because this method runs only from the constructors, where the stored
		// array is a FileSystemDetails[]. After readFields the stored array is a Writable[], which
		// is why getFileSystemDetails casts element by element instead.
		FileSystemDetails[] fsdetailsArray = (FileSystemDetails[]) this.fsdetails
				.get();
		FileSystemDetails fileSystemDetails = null;
		List<FileSystemDetails> nonNullDetails = new ArrayList<FileSystemDetails>();
		// Example: entries {free 10, total 50}, null, {free 5, total 20} give
		// availableHardDiskSpace "15" and totalHardDiskSpace "70", and the stored array keeps the
		// two non-null entries.
		for (int i = 0; i < fsdetailsArray.length; i++) {
			fileSystemDetails = fsdetailsArray[i];
			if (fileSystemDetails != null) {
				nonNullDetails.add(fileSystemDetails);
				freeSpace = freeSpace + fileSystemDetails.getFreeSpace();
				totalSpace = totalSpace + fileSystemDetails.getTotalSpace();
			}
		}
		// Replaces the stored array with a new one holding only non-null entries. This means
		// write, which serialises each element in turn, never meets a null.
		this.fsdetails.set(nonNullDetails.toArray(new FileSystemDetails[nonNullDetails.size()]));
		this.totalHardDiskSpace = Long.toString(totalSpace);
		this.availableHardDiskSpace = Long.toString(freeSpace);

	}

	@Override
	public void write(DataOutput dataoutput) throws IOException {
		WritableUtils.writeString(dataoutput, this.availableMemory);
		WritableUtils.writeString(dataoutput, this.totalMemory);
		WritableUtils.writeString(dataoutput, this.availableSwapMemory);
		WritableUtils.writeString(dataoutput, this.totalSwapMemory);
		WritableUtils.writeString(dataoutput, this.totalHardDiskSpace);
		WritableUtils.writeString(dataoutput, this.availableHardDiskSpace);
		WritableUtils.writeString(dataoutput, this.noOfCPUs);
		WritableUtils.writeString(dataoutput, this.cpuUsage);
		WritableUtils.writeString(dataoutput, this.networkRead);
		WritableUtils.writeString(dataoutput, this.networkWrite);
		// Written last. ArrayWritable writes the element count and then each element, and
		// readFields reads them back in the same position.
		this.fsdetails.write(dataoutput);
	}

	@Override
	public void readFields(DataInput datainput) throws IOException {
		this.availableMemory = WritableUtils.readString(datainput);
		this.totalMemory = WritableUtils.readString(datainput);
		this.availableSwapMemory = WritableUtils.readString(datainput);
		this.totalSwapMemory = WritableUtils.readString(datainput);
		// Totals come from the sender as strings and are not checked against the file-system
		// entries read below.
		this.totalHardDiskSpace = WritableUtils.readString(datainput);
		this.availableHardDiskSpace = WritableUtils.readString(datainput);
		this.noOfCPUs = WritableUtils.readString(datainput);
		this.cpuUsage = WritableUtils.readString(datainput);
		this.networkRead = WritableUtils.readString(datainput);
		this.networkWrite = WritableUtils.readString(datainput);
		// Reuses the ArrayWritable made by the constructor, which fixes the element class used to
		// rebuild entries.
		this.fsdetails.readFields(datainput);

	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("NodeMetrics [availableMemory=").append(this.availableMemory)
				.append(", totalMemory=").append(this.totalMemory)
				.append(", availableSwapMemory=").append(this.availableSwapMemory)
				.append(", totalSwapMemory=").append(this.totalSwapMemory)
				.append(", totalHardDiskSpace=").append(this.totalHardDiskSpace)
				.append(", availableHardDiskSpace=").append(this.availableHardDiskSpace)
				.append(", noOfCPUs=").append(this.noOfCPUs)
				.append(", cpuUsage=").append(this.cpuUsage)
				.append(", networkRead=").append(this.networkRead)
				.append(", networkWrite=").append(this.networkWrite)
				.append(", fsdetails=").append(this.fsdetails).append("]");

		return str.toString();
	}

	public String getAvailableMemory() {
		return availableMemory;
	}

	public String getTotalMemory() {
		return totalMemory;
	}

	public String getAvailableSwapMemory() {
		return availableSwapMemory;
	}

	public String getTotalSwapMemory() {
		return totalSwapMemory;
	}

	public String getNoOfCPUs() {
		return noOfCPUs;
	}

	public String getCpuUsage() {
		return cpuUsage;
	}

	/**
	 * Copies into a typed array, since the stored array may be a plain Writable[]. An empty array
	 * is returned when nothing is stored.
	 */
	public FileSystemDetails[] getFileSystemDetails() {

		Writable[] writables = fsdetails.get();
		if (null == writables) {
			return new FileSystemDetails[0];
		}
		FileSystemDetails[] fileSystemDetails = new FileSystemDetails[writables.length];
		for (int i = 0; i < fileSystemDetails.length; i++) {

			fileSystemDetails[i] = (FileSystemDetails) writables[i];
		}
		return fileSystemDetails;
	}

	public String getTotalHardDiskSpace() {
		return totalHardDiskSpace;
	}

	public String getAvailableHardDiskSpace() {
		return availableHardDiskSpace;
	}

	public String getNetworkRead() {
		return networkRead;
	}

	public String getNetworkWrite() {
		return networkWrite;
	}

	/**
	 * Returns the live ArrayWritable, so changing it alters what write sends but leaves the stored
	 * disk totals unchanged.
	 */
	public ArrayWritable getFsdetails() {
		return fsdetails;
	}

}
