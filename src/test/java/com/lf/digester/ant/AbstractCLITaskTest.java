package com.lf.digester.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lf.digester.ant.type.CLIOptionType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.tools.ant.Project;
import org.junit.Test;

public class AbstractCLITaskTest {

    private static CLIOptionType text(String text) {
        CLIOptionType content = new CLIOptionType();
        content.addText(text);
        return content;
    }

    private static AbstractCLITask task(String executable) {
        AbstractCLITask task = new AbstractCLITask() {};
        task.setProject(new Project());
        task.setExecutable(executable);
        task.addValue("[%s]\\n");
        return task;
    }

    /** Runs the task and returns what it printed to System.out. */
    private static String run(AbstractCLITask task) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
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

        assertEquals("/usr/bin/printf [%s]\\n --flag --option \"two words\" -J-Xmx64m\n"
                + "[--flag]\n[--option]\n[two words]\n[-J-Xmx64m]\n", run(task));
    }
}
