package com.huawei.hadoop.om.model.security.acs;

/**
 * 
 * Results enumeration 
 * 
 *
 */
public enum ResultEnum {
    /**
     * Codes are zero for success and negative for failures; getResultDesc(int) searches the
     * constants in this declaration order.
     */
    SUCCESS(0, "operation sucess."),

    ERR_INVALID_PARAM(-1, "the input param is invalid."),

    ERR_INNER_ERR(-2, "internal error."),

    ERR_UNKNOWN_ERR(-99, "unknown error."),

    ERR_USER_EXIST(-300, "user is exist."),

    ERR_USER_NOTEXIST(-301, "user is not exist."),
    
    ERR_CANNOT_RM_DEAULTUSER(-302, "can not remove default user."),
    
    ERR_GROUP_EXIST(-303, "group is exist."),
    
    ERR_GROUP_NOT_EMPTY(-304, "There's still some users in this group."),
    
    ERR_CANNOT_MODFIY_DEAULTUSER(-305, "can not modify default user."),
    
    ERR_GROUP_NOTEXIST(-306, "user group is not exist."),
    
    ERR_ROLE_NOTEXIST(-307, "role is not exist."),
    
    ERR_PASSWORD_INVALID(-308, "password is invalid."),
    
    ERR_PASSWORD_INCORRECT(-309, "old password is incorrect."),
    
    ERR_NOT_NEED_MODPWD(-309, "Machine machine account password does not need to modify."),
    
    ERR_INSERT_DATA(-351, "inserdata falid."),
    
    ERR_BIND_LDAP(-352, "Can't bind to ldap server.");

    
    /**
     * result Description
     */
    private String resultDesc;
    
    /**
     * result code
     */
    private int resultCode;
    
    /**
     * Construct an instance of (@code ResultEnum)
     * @param resultCode Result Code
     * @param resultDesc Result Description
     */
    ResultEnum(int resultCode, String resultDesc) {
        this.resultCode = resultCode;
        this.resultDesc = resultDesc;
    }
    
    /**
     * Get the result description of a response as required
     * @param resultCode Result code
     * @return  String to denote the result description
     */
    public static String getResultDesc(int resultCode){
        // Linear scan over all constants, and the first constant whose code matches wins, so
        // declaration order decides the result when codes repeat.
        for (ResultEnum c : ResultEnum.values()) {  
            if (c.getResultCode() == resultCode) {  
                return c.resultDesc;
            }  
        }  
        // A code that no constant carries gives null, not an exception, so callers must check for
        // null.
        return null;
    }

    /**
     * @return the resultDesc
     */
    public String getResultDesc() {
        return resultDesc;
    }

    /**
     * @param resultDesc the resultDesc to set
     */
    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    /**
     * @return the resultCode
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @param resultCode the resultCode to set
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
