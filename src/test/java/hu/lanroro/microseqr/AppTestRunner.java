package hu.lanroro.microseqr;

import java.security.Security;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidCAStoreProvider;

/** Robolectric with the AndroidCAStore stand-in registered, as a device has its CA store. */
public class AppTestRunner extends RobolectricTestRunner {

    static {
        Security.addProvider(new AndroidCAStoreProvider());
    }

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
