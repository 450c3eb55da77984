package com.tapsdk.tapad;

@Deprecated
public final class Experiments {
    public Experiments() {
        RemoteConfig.getInstance();
    }

    public static final class Holder {
        public static final Experiments instance = new Experiments();
    }

    public static Experiments getInstance() {
        return Holder.instance;
    }

    /**
     * Returns defaultValue when there is no application context, no stored value, or any exception. A
     * value found only in source 2 is copied into source 1, so the next lookup finds it there. Key
     * "foo" reads "exp_foo".
     */
    public static <T> T getExperimentOrDefault(String experimentKey, Class<T> cls, T defaultValue) {
        if (AppContextHolder.context == null) {
            return defaultValue;
        }
        try {
            String keyName = "exp_" + experimentKey;
            T value = (T) RemoteConfig.getInstance().getValue(keyName, cls, 1);
            if (value == null) {
                value = (T) RemoteConfig.getInstance().getValue(keyName, cls, 2);
                if (value != null) {
                    RemoteConfig.getInstance().putValue(keyName, value, 1);
                }
            }
            if (value != null) {
                return value;
            }
            return defaultValue;
        } catch (IllegalStateException e) {
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
