package com.huawei.hadoop.hdfs.datamovement.policy;

import com.huawei.hadoop.hdfs.datamovement.HDFSAutoDataMovementTool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

/**
 * Factory to get instance of {@link PolicyAction}
 * 
 */
public final class PolicyActionFactory {

  /**
   * Custom action classes by the type name their getActionType() gives, filled by
   * loadActionPolicies.
   */
  private static final Map<String, Class<? extends PolicyAction>> CUSTOM_ACTIONS =
      new ConcurrentHashMap<String, Class<? extends PolicyAction>>();

  private PolicyActionFactory() {
  }

  public static PolicyAction getPolicyAction(String actionType, Configuration conf, FileSystem fs) {
    // Matching is exact and case-sensitive. An unknown type gives null, and a null type throws
    // NullPointerException.
    switch (actionType) {
    case "MOVE":
      return new MoveAction(conf, fs);
    case "MARK":
      return new MarkAction(fs);
    case "SET_REPL":
      return new SetReplicaAction(fs);
    case "MOVE_TO_FOLDER":
      return new MoveToFolderAction(fs);
    case "DELETE":
      return new DeleteAction(fs);
    default:
      Class<? extends PolicyAction> custom = CUSTOM_ACTIONS.get(actionType);
      return custom == null ? null : newAction(custom, conf, fs);
    }
  }

  /**
   * Registers the custom actions listed, as comma-separated class names, under
   * dfs.auto.data.mover.custome.actions. Each class implements PolicyAction with a
   * (Configuration, FileSystem) constructor; its getActionType() is the type name for policies.
   */
  public static void loadActionPolicies(Configuration conf) {
    for (Class<?> actionClass : conf.getClasses(
        HDFSAutoDataMovementTool.DFS_AUTO_DATAMOVEMENT_PROPERTY_NAME)) {
      Class<? extends PolicyAction> custom = actionClass.asSubclass(PolicyAction.class);
      CUSTOM_ACTIONS.put(newAction(custom, conf, null).getActionType(), custom);
    }
  }

  private static PolicyAction newAction(Class<? extends PolicyAction> actionClass,
      Configuration conf, FileSystem fs) {
    try {
      return actionClass.getConstructor(Configuration.class, FileSystem.class).newInstance(conf, fs);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create action " + actionClass.getName(), e);
    }
  }
}
