import com.lf.digester.ant.AbstractCLITask;
import com.lf.digester.ant.type.CLIOptionType;

/**
 * The smallest task built on AbstractCLITask: each nested element becomes part of the command line.
 */
public class ExampleTask extends AbstractCLITask {

    /**
     * Ant calls addConfigured methods only after the nested element's text is set, so each option
     * receives it.
     */
    public void addConfiguredFlag(CLIOptionType content) {
        addFlag("--flag", content);
    }

    public void addConfiguredOption(CLIOptionType content) {
        addOption("--option", content);
    }

    public void addConfiguredValue(CLIOptionType content) {
        addValue(content);
    }

    public void addConfiguredJvm(CLIOptionType content) {
        addJVMOption(content);
    }
}
