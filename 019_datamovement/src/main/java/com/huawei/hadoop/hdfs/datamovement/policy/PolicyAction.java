package com.huawei.hadoop.hdfs.datamovement.policy;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.w3c.dom.Element;

/**
 * Any action to perform on a path.
 * 
 */
public interface PolicyAction {

  /**
   * Result values written to the "result" attribute of policy XML elements. PolicyNode sets
   * SKIPPED on actions and rules that had nothing to act on.
   */
  public static final String SUCCESS = "SUCCESS";

  public static final String FAILED = "FAILED";

  public static final String PARTIAL = "PARTIAL";

  public static final String SKIPPED = "SKIPPED";

  /**
   * Constant names match the strings PolicyActionFactory switches on.
   */
  public enum ActionType {
    MOVE, MARK, SET_REPL, MOVE_TO_FOLDER, DELETE;

  }

  /**
   * Initialize the parameters from configuration
   * 
   * @param params
   */
  void initParamsFromConfig(Map<String, String> params);

  /**
   * @return true/false whether action needs parameters or not.
   */
  boolean needParams();

  /**
   * @return the action type name, as given in the policy file
   */
  String getActionType();

  /**
   * Perform the Action
   * 
   * @return true if successful
   */
  boolean act();

  /**
   * Adds path for this action.
   * 
   * @param path
   * @param status
   */
  void addPath(Path path, FileStatus status);

  /**
   * @return list of paths to act on
   */
  List<Path> getPathsToActOn();

  /**
   * @param fileSystem
   * @return Clones this action to new action
   */
  PolicyAction cloneAction(FileSystem fileSystem);

  /**
   * PolicyNode sets this to the policy path with scheme and authority removed.
   */
  public void setEffectivePath(String effectivePath);

  public String getEffectivePath();

  public void setXmlElement(Element xmlElement);

  public Element getXmlElement();
  
  public void setOutPutDir(Path outPutDir);
}
