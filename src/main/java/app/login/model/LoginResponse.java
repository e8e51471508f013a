/*
 * Holds a login reply read by Gson and resolves each setting from two sources: the account config
 * nested inside the SmartPanic block comes first, and the top-level Config is the fallback. Text
 * getters return the first non-null value, or null. Numeric text goes through
 * QueryBuilder.parseInt with 1 as its second argument. Port, limit and offset are ints, and -1 in
 * the nested config marks them as absent. Setters exist for the two config blocks but not for the
 * status, which only deserialization fills.
 */
package app.login.model;

import util.QueryBuilder;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    /**
     * Raw STATUS value from the reply. getStatusCode does not read it; it reads the status code
     * held in the config blocks.
     */
    @SerializedName("STATUS")
    private String status;

    @SerializedName("SmartPanic")
    private SmartPanicConfig smartPanic;

    @SerializedName("Config")
    private AccountConfig config;

    public AccountConfig getConfig() {
        return config;
    }

    public SmartPanicConfig getSmartPanic() {
        return smartPanic;
    }

    public String getStatus() {
        return status;
    }

    public void setConfig(AccountConfig config) {
        this.config = config;
    }

    public void setSmartPanic(SmartPanicConfig smartPanic) {
        this.smartPanic = smartPanic;
    }

    /**
     * Takes the status code from the nested config when it has one, else from the top-level
     * config. If neither holds a value, null is what gets passed to parseInt.
     */
    public int getStatusCode() {
        String value = null;
        // Only null falls through to the top-level config, so an empty string in the nested config
        // still wins and is handed to parseInt as it is.
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getStatusCode() != null) {
            value = smartPanic.getConfig().getStatusCode();
        }else {
            if(config != null && config.getStatusCode() != null) {
                value = config.getStatusCode();
            }
        }
        return QueryBuilder.parseInt(value, 1);
    }

    /**
     * Uses the same two-step lookup as getStatusCode, applied to the session timeout text.
     */
    public int getSessionTimeout() {
        String value = null;
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getSessionTimeout() != null) {
            value = smartPanic.getConfig().getSessionTimeout();
        }else {
            if(config != null && config.getSessionTimeout() != null) {
                value = config.getSessionTimeout();
            }
        }
        return QueryBuilder.parseInt(value, 1);
    }

    /**
     * Returns null when neither config names a URL. A null smartPanic or nested config just skips
     * to the top-level one.
     */
    public String getConfigUrl() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getUrl() != null) {
            return smartPanic.getConfig().getUrl();
        }else {
            if(config != null && config.getUrl() != null) {
                return config.getUrl();
            }
        }
        return null;
    }

    public String getConfigHost() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getHost() != null) {
            return smartPanic.getConfig().getHost();
        }else {
            if(config != null && config.getHost() != null) {
                return config.getHost();
            }
        }
        return null;
    }

    /**
     * -1 in the nested config marks the port as unset. Example: nested -1 with top-level 8080
     * gives 8080; nested 443 gives 443 whatever the top level holds; nested -1 with no top-level
     * config gives 0.
     */
    public int getConfigPort() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getPort() != -1) {
            return smartPanic.getConfig().getPort();
        }else {
            if(config == null) {
                return 0;
            }
        }
        // Reached when the nested port is -1 or the nested config is missing. The top-level port
        // is returned unchecked, so its own -1 comes back as -1.
        return config.getPort();
    }

    public String getConfigUser() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getUser() != null) {
            return smartPanic.getConfig().getUser();
        }else {
            if(config != null && config.getUser() != null) {
                return config.getUser();
            }
        }
        return null;
    }

    /**
     * Retries, delay and level all follow the same parseInt path as the status code.
     */
    public int getConfigRetries() {
        String value = null;
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getRetries() != null) {
            value = smartPanic.getConfig().getRetries();
        }else {
            if(config != null && config.getRetries() != null) {
                value = config.getRetries();
            }
        }
        return QueryBuilder.parseInt(value, 1);
    }

    public int getConfigDelay() {
        String value = null;
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getDelay() != null) {
            value = smartPanic.getConfig().getDelay();
        }else {
            if(config != null && config.getDelay() != null) {
                value = config.getDelay();
            }
        }
        return QueryBuilder.parseInt(value, 1);
    }

    public String getConfigToken() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getToken() != null) {
            return smartPanic.getConfig().getToken();
        }else {
            if(config != null && config.getToken() != null) {
                return config.getToken();
            }
        }
        return null;
    }

    public String getConfigRegion() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getRegion() != null) {
            return smartPanic.getConfig().getRegion();
        }else {
            if(config != null && config.getRegion() != null) {
                return config.getRegion();
            }
        }
        return null;
    }

    /**
     * Uses the same -1 sentinel and 0 fallback as getConfigPort, applied to the limit.
     */
    public int getConfigLimit() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getLimit() != -1) {
            return smartPanic.getConfig().getLimit();
        }else {
            if(config == null) {
                return 0;
            }
        }
        return config.getLimit();
    }

    public String getConfigLabel() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getLabel() != null) {
            return smartPanic.getConfig().getLabel();
        }else {
            if(config != null && config.getLabel() != null) {
                return config.getLabel();
            }
        }
        return null;
    }

    public int getConfigLevel() {
        String value = null;
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getLevel() != null) {
            value = smartPanic.getConfig().getLevel();
        }else {
            if(config != null && config.getLevel() != null) {
                value = config.getLevel();
            }
        }
        return QueryBuilder.parseInt(value, 1);
    }

    public String getConfigMode() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getMode() != null) {
            return smartPanic.getConfig().getMode();
        }else {
            if(config != null && config.getMode() != null) {
                return config.getMode();
            }
        }
        return null;
    }

    public String getConfigKey() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getKey() != null) {
            return smartPanic.getConfig().getKey();
        }else {
            if(config != null && config.getKey() != null) {
                return config.getKey();
            }
        }
        return null;
    }

    /**
     * Offset uses the sentinel rule too: a nested -1 falls back to the top-level offset, and a
     * missing top-level config gives 0.
     */
    public int getConfigOffset() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getOffset() != -1) {
            return smartPanic.getConfig().getOffset();
        }else {
            if(config == null) {
                return 0;
            }
        }
        return config.getOffset();
    }

    public String getConfigScope() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getScope() != null) {
            return smartPanic.getConfig().getScope();
        }else {
            if(config != null && config.getScope() != null) {
                return config.getScope();
            }
        }
        return null;
    }

    public String getConfigSecret() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getSecret() != null) {
            return smartPanic.getConfig().getSecret();
        }else {
            if(config != null && config.getSecret() != null) {
                return config.getSecret();
            }
        }
        return null;
    }

    /**
     * Prefix and suffix are resolved separately, so one can come from the nested config and the
     * other from the top-level one.
     */
    public String getConfigPrefix() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getPrefix() != null) {
            return smartPanic.getConfig().getPrefix();
        }else {
            if(config != null && config.getPrefix() != null) {
                return config.getPrefix();
            }
        }
        return null;
    }

    public String getConfigSuffix() {
        if(smartPanic != null && smartPanic.getConfig() != null && smartPanic.getConfig().getSuffix() != null) {
            return smartPanic.getConfig().getSuffix();
        }else {
            if(config != null && config.getSuffix() != null) {
                return config.getSuffix();
            }
        }
        return null;
    }

    /**
     * Joins the three fields; a null block prints as the text null, and the nested blocks are
     * rendered by their own toString.
     */
    @Override
    public String toString() {
        return "LoginResponse{" +
                "STATUS = '" + status + '\'' +
                ",config = '" + config + '\'' +
                ",smartPanic = '" + smartPanic + '\'' +
                "}";
    }
}
