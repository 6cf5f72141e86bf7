/*
 * Checks an anonymous AbstractCLITask by running real executables and comparing everything printed
 * to System.out. Each task starts with a printf format value, so the expected text is the echoed
 * command line followed by one bracketed line per later argument.
 */
package com.lf.digester.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.lf.digester.ant.type.CLIOptionType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.AbstractFileSet;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AbstractCLITaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static CLIOptionType text(String text) {
        CLIOptionType content = new CLIOptionType();
        content.addText(text);
        return content;
    }

    private static AbstractCLITask task(String executable) {
        AbstractCLITask task = new AbstractCLITask() {};
        task.setProject(new Project());
        task.setExecutable(executable);
        // The Java escape leaves a literal backslash-n for printf, which turns it into a newline
        // and reuses the format for each remaining argument.
        task.addValue("[%s]\\n");
        return task;
    }

    private <T extends AbstractFileSet> T inFolder(T set, String includes) {
        set.setDir(folder.getRoot());
        set.setIncludes(includes);
        return set;
    }

    /** Runs the task and returns what it printed to System.out. */
    private static String run(AbstractCLITask task) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer; the finally restores System.out even when
        // execute throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            task.execute();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void runsTheCommandLineAndRelaysItsOutput() {
        AbstractCLITask task = task("/usr/bin/printf");
        task.addFlag("--flag", new CLIOptionType());
        assertFalse(task.addFlag("--off", text("false")));
        task.addOption("--option", text("two words"));
        task.addOption("--blank", text(" "));
        task.addJVMOption(text("-Xmx64m"));

        // The --off flag is absent because addFlag returned false for text "false", and --blank is
        // absent because its text is only a space. The words "two words" are quoted on the echoed
        // line but reach printf as one argument.
        assertEquals("/usr/bin/printf [%s]\\n --flag --option \"two words\" -J-Xmx64m\n"
                + "[--flag]\n[--option]\n[two words]\n[-J-Xmx64m]\n", run(task));
    }

    @Test
    public void putsTheFileParamBeforeFilesDirectoriesAndUrlsOnlyWhenTargetsFollow() throws Exception {
        // The spaces in these names force quoting, and the dirset pattern "s?ub" matches "s ub".
        File file = folder.newFile("a b.txt");
        File dir = folder.newFolder("s ub");
        AbstractCLITask task = task("/usr/bin/printf");
        task.setFileParam("--files");
        task.addFileset(inFolder(new FileSet(), "*.txt"));
        task.addDirset(inFolder(new DirSet(), "s?ub"));
        task.addConfiguredUrl(text("http://localhost/x"));

        assertEquals("/usr/bin/printf [%s]\\n --files \"" + file + "\" \"" + dir + "\" http://localhost/x\n"
                + "[--files]\n[" + file + "]\n[" + dir + "]\n[http://localhost/x]\n", run(task));

        AbstractCLITask empty = task("/usr/bin/printf");
        empty.setFileParam("--files");
        empty.addFileset(inFolder(new FileSet(), "*.none"));
        // With no matching files, --files is left out, and printf with no further arguments prints
        // the format once as "[]".
        assertEquals("/usr/bin/printf [%s]\\n\n[]\n", run(empty));
    }

    @Test
    public void failsOnAMissingExecutableOrANonzeroExitOnlyWithFailonerror() {
        AbstractCLITask failing = task("/nonexistent/tool");
        failing.setFailonerror(true);
        assertThrows(BuildException.class, () -> run(failing));

        AbstractCLITask nonzero = task("/bin/false");
        nonzero.setFailonerror(true);
        assertThrows(BuildException.class, () -> run(nonzero));

        AbstractCLITask lenient = task("/nonexistent/tool");
        lenient.setFailonerror(false);
        // With failonerror false, a missing executable must not throw.
        run(lenient);
    }
}
