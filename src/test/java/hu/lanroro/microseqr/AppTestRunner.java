package hu.lanroro.microseqr;

import java.security.Security;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.AndroidCAStoreProvider;

/**
 * Robolectric with the AndroidCAStore stand-in registered, as a device has its CA store. The
 * stand-ins are shared by every sandbox, so the stand-in servers start once.
 */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        // The provider is registered in a static block, so this happens once per JVM, before any
        // sandbox starts.
        Security.addProvider(new AndroidCAStoreProvider());
        // The JDK's TLS tables are built once, before Robolectric puts Conscrypt first: built
        // after it, they fail, and the stand-in servers' TLS with them.
        try {
            SSLContext.getDefault().createSSLEngine();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Classes under "stubs." come from the runner's own loader rather than each sandbox's, so
        // their static state exists only once.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.").build();
    }
}
