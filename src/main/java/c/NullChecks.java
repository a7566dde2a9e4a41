package c;

/** The parameter null check com.elroro.proxyruntime.bg.SsLocalNativeBridge calls, as Kotlin's own. */
public final class NullChecks {

    private NullChecks() {
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }
}
