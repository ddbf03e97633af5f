// Host setup, not project code: a Robolectric runner that also loads the project's own
// javax.microedition.lcdui and javax.microedition.midlet classes into its sandbox (Robolectric
// never acquires javax.* classes by itself, and the activity would not link against them).
package mango.host;

import java.util.Collection;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class MangoRunner extends RobolectricTestRunner {
    public MangoRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // A marker: the sandbox cache tells configurations apart by these sets only.
        b.doNotAcquireClass("mango.host.MangoRunner.Marker");
        return new Config(b);
    }

    static class Config extends InstrumentationConfiguration {
        Config(Builder b) {
            super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                    b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
                    b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
        }

        @Override
        public boolean shouldAcquire(String name) {
            return name.startsWith("javax.microedition.lcdui.")
                    || name.startsWith("javax.microedition.midlet.")
                    || super.shouldAcquire(name);
        }
    }
}
