/*
 * Builds shell command lines for certificate scripts from a ConfigGroup. Its getConfig map links
 * each parameter name to an inner map that holds the parameter's "value". getExecutiveCommand is
 * the base method: it writes the script path, then each required value, trimmed and separated by
 * single spaces. The two Ext variants call it first and may then append optional values and a
 * final comma-separated list in which each item gets an "IP:" prefix. A null return means a
 * required input was missing. A required key whose group has no "value" entry instead throws
 * IllegalArgumentException.
 */
package com.huawei.hadoop.om.common.conf.certmanager;

import com.google.common.base.Preconditions;
import com.huawei.hadoop.om.common.conf.ConfigGroup;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertFileConfigurerUntil {

    private static final Logger LOG = LoggerFactory.getLogger(CertFileConfigurerUntil.class);
    /**
     * Inner-map key under which each parameter's value is stored; the methods below use the same
     * literal directly.
     */
    private static final String FIELD_VALUE = "value";


    /**
     * Logs and returns null if shellPath, parameters or config is null, or if any required key has
     * no group. Throws IllegalArgumentException if getConfig returns null or a group has no value.
     * Example: path /x/a.sh with values " alias " and "ks" gives "/x/a.sh alias ks".
     */
    public static String getExecutiveCommand(ConfigGroup config, String[] parameters, String shellPath) {

        if (null == shellPath) {
            LOG.error("CertFile generate Executive Command error: shell path is null.");
            return null;
        }

        if (null == parameters) {
            LOG.error("CertFile generate Executive Command error: parameters is null.");
            return null;
        }

        if (null == config){
            LOG.error("CertFile generate Executive Command error: config is null.");
            return null;
        }


        Map<String,Map<String,String>> configMap = config.getConfig();
        Preconditions.checkArgument(configMap!= null, "Input config is null." );

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(shellPath).append(" ");

        // Values are appended in array order, so the array fixes the script's positional
        // arguments.
        for(int i = 0; i < parameters.length; ++i)
        {
            Map<String,String> paramValues = configMap.get(parameters[i]);
            if(null == paramValues){
                LOG.error("CertFile generate Executive Command error: parameter:{} is null.",parameters[i]);
                return null;
            }
            String parameterValue = paramValues.get("value");

            Preconditions.checkArgument(parameterValue !=null, parameters[i] + " value is null");

            // Only leading and trailing whitespace is removed; inner spaces stay as written.
            parameterValue = StringUtils.trim(parameterValue);
            strBuilder.append(parameterValue).append(" ");
        }

        // Removes the trailing space the loop leaves. With an empty parameters array, the result
        // is just the shell path.
        String cmd = StringUtils.trim(strBuilder.toString());

        LOG.info("get CertFile generate Executive Command success.");

        return cmd;

    }

    /**
     * Appends one extra argument built from the ext_parameter entry. The base command is returned
     * unchanged when ext_parameter is null or empty, has no group, or has a null or blank value.
     * So a missing extension value never makes the call fail.
     */
    public static String getExecutiveCommandExt(ConfigGroup config, String[] parameters, String ext_parameter, String shellPath) {



        String cmd = getExecutiveCommand(config, parameters, shellPath);
        if(null == cmd){
            LOG.error("get EXT CertFile generate Executive Command error:Executive command is null.");
            return null;
        }

        if(null == ext_parameter || ext_parameter.isEmpty()){
            LOG.info("get EXT CertFile generate Executive Command error:EXT parameter is null.");
            return cmd;
        }
        
        Map<String,Map<String,String>> configMap = config.getConfig();
        Preconditions.checkArgument(configMap!= null, "Input config2 is null." );

//          add extend parameter
        Map<String,String> mapValue = configMap.get(ext_parameter);
        if(null == mapValue){
            LOG.error("get EXT CertFile generate Executive Command EXT parameter is null.");
            return cmd;
        }

        String extParameterValue = mapValue.get("value");

        // StringUtils.trim returns null for null input, and the next check handles that case.
        extParameterValue = StringUtils.trim(extParameterValue);
        LOG.info("get EXT CertFile generate Executive Command IP: " + extParameterValue);

        if(null == extParameterValue || extParameterValue.isEmpty()){
            LOG.error("get EXT CertFile generate Executive Command EXT parameter value is null.");
            return cmd;
        }

        String[] extParameterValueArray = extParameterValue.split(",");
        if(null == extParameterValueArray){
            LOG.error("get EXT CertFile generate Executive Command EXT parameter value split by comma symbol is null.");
            return null;
        }

        StringBuilder strBuilder = new StringBuilder();


        for(int i=0; i<extParameterValueArray.length-1;++i)
        {
            strBuilder.append("IP:").append(StringUtils.trim(extParameterValueArray[i])).append(",");

        }

        strBuilder.append("IP:").append(StringUtils.trim(extParameterValueArray[extParameterValueArray.length-1]));

        extParameterValue = StringUtils.trim(strBuilder.toString());

        // The IP list is added as the last argument, after all required values.
        cmd = cmd + " " + extParameterValue;

        LOG.info("get EXT CertFile generate Executive Command success.");

        return cmd;

    }

    /**
     * Works like getExecutiveCommandExt, but adds optional values between the required values and
     * the IP list. Each optionalPareters key that has a group and a non-empty value is appended in
     * array order, and the other keys are skipped. A null optionalPareters array skips this step
     * entirely.
     */
    public static String getExecutiveCommandExts(ConfigGroup config, String[] parameters, String[] optionalPareters, String ext_parameter, String shellPath) {



        String cmd = getExecutiveCommand(config, parameters, shellPath);
        if(null == cmd){
            LOG.error("get EXT CertFile generate Executive Command error:Executive command is null.");
            return null;
        }

        Map<String,Map<String,String>> configMap = config.getConfig();
        Preconditions.checkArgument(configMap!= null, "Input config2 is null." );

        //optional parameters
        if(null != optionalPareters){

            StringBuilder optional_parameters_strBuilder = new StringBuilder();

            for(int i=0; i<optionalPareters.length;++i)
            {
                Map<String, String> mapValue = configMap.get(optionalPareters[i]);
                if (null == mapValue) {
                    //optional parameter configmap is null continue
                    continue;
                }

                String parameterValue = mapValue.get("value");
                if (null == parameterValue || parameterValue.isEmpty())
                {
                    //optional parameter value is null continue
                    continue;
                }

                parameterValue = StringUtils.trim(parameterValue);
                optional_parameters_strBuilder.append(parameterValue).append(" ");
            }

            String optional_parameters_str = StringUtils.trim(optional_parameters_strBuilder.toString());

            // The optional values are appended only when at least one remained, so no extra space
            // is added when all of them were skipped.
            if(!optional_parameters_str.isEmpty()){
                cmd = cmd + " " + optional_parameters_str;
            }

        }

        // From here on the IP list is built the same way as in getExecutiveCommandExt.
        if(null == ext_parameter || ext_parameter.isEmpty()){
            LOG.info("get EXT CertFile generate Executive Command error:EXT parameter is null.");
            return cmd;
        }

//          add extend parameter
        Map<String,String> mapValue = configMap.get(ext_parameter);
        if(null == mapValue){
            LOG.error("get EXT CertFile generate Executive Command EXT parameter is null.");
            return cmd;
        }

        String extParameterValue = mapValue.get("value");

        extParameterValue = StringUtils.trim(extParameterValue);
        LOG.info("get EXT CertFile generate Executive Command IP: " + extParameterValue);

        if(null == extParameterValue || extParameterValue.isEmpty()){
            LOG.error("get EXT CertFile generate Executive Command EXT parameter value is null.");
            return cmd;
        }

        String[] extParameterValueArray = extParameterValue.split(",");
        if(null == extParameterValueArray){
            LOG.error("get EXT CertFile generate Executive Command EXT parameter value split by comma symbol is null.");
            return null;
        }

        StringBuilder strBuilder = new StringBuilder();


        for(int i=0; i<extParameterValueArray.length-1;++i)
        {
            strBuilder.append("IP:").append(StringUtils.trim(extParameterValueArray[i])).append(",");

        }

        strBuilder.append("IP:").append(StringUtils.trim(extParameterValueArray[extParameterValueArray.length-1]));

        extParameterValue = StringUtils.trim(strBuilder.toString());

        cmd = cmd + " " + extParameterValue;

        LOG.info("get EXT CertFile generate Executive Command success.");

        return cmd;

    }
}
