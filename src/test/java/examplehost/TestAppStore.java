package examplehost;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The app store (UPM) as a test sets it up: unpaid until the test pays. Only test code hands the
 * plug-in a paid licence; {@link #register} is the ExampleHost.start customizer that puts this app
 * store in place of the host's unpaid one.
 */
public final class TestAppStore implements PluginLicenseManager {
    private volatile boolean paid;

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return paid ? Option.some(() -> true) : Option.none();
    }

    public void register(AnnotationConfigApplicationContext context) {
        context.registerBean(PluginLicenseManager.class, () -> this, definition -> definition.setPrimary(true));
    }
}
