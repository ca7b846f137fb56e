package com.huawei.hadoop.om.common.patch;

import com.huawei.hadoop.om.common.utils.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * patch version ,whole components
 *
 */
public abstract class Version {
    /**
     * version less
     * 
     */
    public final static int LESS = -1;
    
    /**
     * version big
     * 
     */
    public final static int BIG = 1;
    
    /**
     * version same
     */
    public final static int SAME = 0;
    
    /**
     * Regex group numbers. Group 1 holds the whole V…R…C… baseline with 2, 3 and 4 inside it, and
     * group 5 holds the patch suffix with 6 inside it. Changing a subclass pattern's grouping
     * shifts these.
     */
    private final static int BASELINE_VERSION_IDX = 1;
    
    private final static int V_IDX = 2;
    
    private final static int R_IDX = 3;
    
    private final static int C_IDX = 4;
    
    private final static int PATCH_VERSION_IDX = 5;
    
    private final static int PATCH_IDX = 6;
    
    /**
     * Patch numbers sharing a hundreds block count as one series. For example, 100 and 199 both
     * give 1 and 201 gives 2.
     */
    private final static int MOD = 100;
    
    /**
     * the V value of V*R*C*
     */
    private int vIdx;
    
    /**
     * the R value of V*R*C*
     */
    private int rIdx;
    
    /**
     * the C index value of V*R*C*
     */
    private int cIdx;
    
    
    /**
     * the patch number following the baseline
     */
    private int patchIdx;
    
    /**
     * the baseLine Version eg. V100R001C00
     */
    private String baseLineVersion;
    
    /**
     * the patch Version
     */
    private String patchVersion;
    
    protected abstract Pattern getVersionPattern();
    
    /**
     * The abstract getVersionPattern is called before subclass fields are set, so a subclass must
     * return a static pattern. For "V100R001C00CP1203" this gives baseline "V100R001C00",
     * patchVersion "CP1203", and V=100, R=1, C=0, patch=1203.
     */
    public Version(String version) {
        ValidateUtil.checkNull(version);
        Pattern pattern = getVersionPattern();
        Matcher matcher = pattern.matcher(version);
        if (!matcher.find()) { // throw runtime exception with version format error;
            throw new VersionFormatException();
        }
        
        baseLineVersion = matcher.group(BASELINE_VERSION_IDX);
        patchVersion = matcher.group(PATCH_VERSION_IDX);
        try {
            //V*
            String tmp = matcher.group(V_IDX);
            // Parsed as numbers, so leading zeros vanish: R001 and R1 give the same value.
            vIdx = null == tmp ? 0 : Integer.valueOf(tmp);
            
            //R*
            tmp = matcher.group(R_IDX);
            rIdx = null == tmp ? 0 : Integer.valueOf(tmp);
            
            //C*
            tmp = matcher.group(C_IDX);
            cIdx = null == tmp ? 0 : Integer.valueOf(tmp);
            
            //patch*
            tmp = matcher.group(PATCH_IDX);
            patchIdx = null == tmp ? 0 : Integer.valueOf(tmp);
        } catch (NumberFormatException e) {
           throw new VersionFormatException();
        }
    }

    /**
     * @return the vIdx
     */
    public int getVIdx() {
        return vIdx;
    }


    /**
     * @return the rIdx
     */
    public int getRIdx() {
        return rIdx;
    }


    /**
     * @return the cIdx
     */
    public int getCIdx() {
        return cIdx;
    }


    /**
     * @return the patchIdx
     */
    public int getPatchIdx() {
        return patchIdx;
    }


    /**
     * @return the baseLineVersion
     */
    public String getBaseLineVersion() {
        return baseLineVersion;
    }


    /**
     * @return the patchVersion
     */
    public String getPatchVersion() {
        return patchVersion;
    }
    
    /**
     * check these two patch is from same baseline and series version
     * e.g 
     * V100R001C20SPC100, V100R001C20SPC101 return true, 
     * V100R001C20SPC100, V100R001C20SPC201 return false
     * V100R001C20SPC100, V100R001C30SPC201 return false
     * V100R001C20SPC100, V100R003C20SPC201 return false
     * @param anotherVersion
     * @return boolean true:same, false not
     */
    public boolean isSamePatchBaseLine(Version anotherVersion) {
        // Compares the baseline as text, so R001 and R1 count as different here even though
        // compareTo treats them as equal.
        if (!baseLineVersion.equals(anotherVersion.getBaseLineVersion())) {            
            return false;
        }
        if ((patchIdx / MOD) != (anotherVersion.getPatchIdx() / MOD) ) {            
            return false;
        }
        return true;
    }

    /**
     * return this version is small ,equal or big than 
     * @param anotherVersion 
     * @return return  the value 0 if the argument Version is equal to
     *         this Version; a value less than 0 if this Version
     *         is numerically less than the argument Version; and a
     *         value greater than 0 if this Version is
     *         numerically greater than the argument Version
     */
    public int compareTo(Version anotherVersion) {
        // Orders by V, then R, then C, then patch number, and returns only -1, 0 or 1. The CP or
        // HP letter is ignored.
        ValidateUtil.checkNull(anotherVersion);
        int ret = compare(vIdx, anotherVersion.getVIdx());
        if (0 != ret) {
            return ret;
        }
        
        ret = compare(rIdx, anotherVersion.getRIdx());
        if (0 != ret) {
            return ret;
        }
        
        ret = compare(cIdx, anotherVersion.getCIdx());
        if (0 != ret) {
            return ret;
        }
        
        return compare(patchIdx, anotherVersion.getPatchIdx());      
    }
    
    private int compare(int aValue,int anotherValue) {
        if (aValue < anotherValue) {
            return LESS;
        } else if (aValue > anotherValue) {
            return BIG;
        }
        return SAME;
    }
    

}
