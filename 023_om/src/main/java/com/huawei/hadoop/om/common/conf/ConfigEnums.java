package com.huawei.hadoop.om.common.conf;

public class ConfigEnums {

  /**
   * toString returns the lowercase token, not the constant name. For example, ADVANCED gives
   * "advanced".
   */
  public enum ConfigType {
    BASIC("basic"), ADVANCED("advanced"), HIDDEN("hidden");

    private String type;

    private ConfigType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return type;
    }
  }

  //when there is no "scope" field in config group json file, this class field is used to
  // distinguish which scope the config belongs to
  // SETUP: config view on page only on setup stage
  // SETUP_HIDDEN_INSTANCE: config view on page always, but instance no data on setup stage
  //SETUP_HIDDEN_ROLE: config view on page always, but role no data on setup stage
  //HIDDEN_INSTANCE: config view on page always after  setup, but instance no data on setup stage
  //HIDDEN_ROLE: config view on page always after setup, but role no data on setup stage
  public enum ConfigScope {
    /**
     * ALL maps to "all", the same token as ConfigReadonly.READONLY, so a token alone cannot tell
     * which enum it came from.
     */
    SETUP("setup"), SETUP_HIDDEN_INSTANCE("setupHiddenInstance"), SETUP_HIDDEN_ROLE(
        "setupHiddenRole"), HIDDEN_INSTANCE(
        "hiddenInstance"), HIDDEN_ROLE("hiddenRole"), ALL("all");

    private String scope;

    private ConfigScope(String scope) {
      this.scope = scope;
    }

    @Override
    public String toString() {
      return scope;
    }
  }

  public enum ConfigReadonly {

    /**
     * READONLY maps to "all", not "readonly", so match on the token, not the constant name.
     */
    READONLY("all"), RUNTIME_READONLY("runtimeReadonly"), SETUP_READONLY(
        "setupReadonly");

    private String readonly;

    private ConfigReadonly(String readonly) {
      this.readonly = readonly;
    }

    @Override
    public String toString() {
      return readonly;
    }
  }

  public enum InvalidType {
    /**
     * The token for VALUE_INVALID contains a space.
     */
    MORE("more"), LESS("less"), VALUE_INVALID("value invalid");

    private String type;

    private InvalidType(String type) {
      this.type = type;
    }

    @Override
    public String toString() {
      return type;
    }

  }
}
