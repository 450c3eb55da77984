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
     * Returns metaValue when there is no application context, no stored value, or any exception. A
     * value found only in source 2 is copied into source 1, so the next lookup finds it there. Key
     * "foo" reads "exp_foo".
     */
    public static <T> T getExperimentOrDefault(String experimentKey, Class<T> cls, T metaValue) {
        if (AppContextHolder.context == null) {
            return metaValue;
        }
        try {
            String keyName = "exp_" + experimentKey;
            T value = (T) RemoteConfig.getInstance().getValue(keyName, cls, 1);
            if (value == null) {
                value = (T) RemoteConfig.getInstance().getValue(keyName, cls, 2);
                if (value != null) {
                    RemoteConfig remoteConfig = RemoteConfig.getInstance();
                    remoteConfig.putValue(keyName, (Object) value, 1);
                }
            }
            if (value != null) {
                return value;
            }
            return metaValue;
        } catch (IllegalStateException e) {
            e.getMessage();
            return metaValue;
        } catch (Exception e2) {
            return metaValue;
        }
    }
}
