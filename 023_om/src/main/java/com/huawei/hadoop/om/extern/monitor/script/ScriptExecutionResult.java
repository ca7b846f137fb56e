/*
 * Holds one script run's exit code, output text and error text, and implements Hadoop's Writable
 * interface so the result can be written to a DataOutput and rebuilt from a DataInput. The
 * no-argument constructor yields a blank instance for readFields to fill.
 */
package com.huawei.hadoop.om.extern.monitor.script;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ScriptExecutionResult implements Writable
{
    private int exitCode;
    
    private String output;
    
    private String errMsg;
    
    public ScriptExecutionResult(){}
    
    public ScriptExecutionResult(int exitCode, String output, String errMsg)
    {
        super();
        this.exitCode = exitCode;
        this.output = output;
        this.errMsg = errMsg;
    }
    
    public int getExitCode()
    {
        return exitCode;
    }

    public String getOutput()
    {
        return output;
    }

    public String getErrMsg()
    {
        return errMsg;
    }
    
    public String toString()
    {
        return "ScriptExecutionResult [exitCode=" + exitCode + ", output=" + output + ", errMsg=" + errMsg + "]";
    }

    @Override
    public void readFields(DataInput datainput)
        throws IOException
    {
        // Fields are read in the same order write emits them: the int exit code, then output, then
        // errMsg; changing either method alone breaks the round trip.
        this.exitCode = datainput.readInt();
        this.output = WritableUtils.readString(datainput);
        this.errMsg = WritableUtils.readString(datainput);
    }

    @Override
    public void write(DataOutput dataoutput)
        throws IOException
    {
        // The order here must stay in step with readFields.
        dataoutput.writeInt(this.exitCode);
        WritableUtils.writeString(dataoutput, this.output);
        WritableUtils.writeString(dataoutput, this.errMsg);
    }
}
