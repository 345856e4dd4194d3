/*
 * Stand-in: the runtime configuration of a form; only its version is read here.
 */
package kd.bos.form;

public class FormConfig {

    private final String version;

    public FormConfig(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
