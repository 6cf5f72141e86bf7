/*
 * An abstract Ant task that builds a command line for an external executable and runs it, copying
 * the program's output into the build log. Protected helpers append options to the shared cliargs
 * buffer. execute then adds an optional file parameter, the absolute paths matched by nested file
 * and directory sets, and the URLs, prints the command and runs it. Two redirector threads copy
 * stdout and stderr while the process runs. Afterwards the buffer is cut back to its configured
 * length, so options persist but targets are rebuilt on each run.
 */
package com.lf.digester.ant;

import com.lf.digester.ant.type.CLIOptionType;
import com.lf.digester.cli.CLIUtils;
import com.lf.digester.io.StreamRedirector;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;

public abstract class AbstractCLITask extends Task {

    protected File          executable   = null;
    /**
     * Arguments that follow the executable. Every appender adds a space only when the buffer is
     * non-empty, so it never starts with a separator.
     */
    protected StringBuilder cliargs;
    protected boolean       failonerror  = false;

    protected Vector<FileSet> filesets = new Vector<FileSet>(0);
    protected Vector<DirSet> dirsets = new Vector<DirSet>(0);
    protected Vector<String> urls = new Vector<String>(0);

    /**
     * Written as given just before the targets, and only when at least one target exists.
     */
    protected String fileparam = null;

    public AbstractCLITask() {
        super();
        cliargs = new StringBuilder(0);
    }

    public void setExecutable(String executable) {
        // A relative path is made absolute later against the JVM working directory, not the
        // project base directory.
        this.executable = new File(executable);
    }

    public void setFileParam(String fileparam) {
        this.fileparam = fileparam;
    }

    public void setFailonerror(boolean failonerror) {
        this.failonerror = failonerror;
    }

    public void addFileset(FileSet fileset) {
        filesets.add(fileset);
    }

    public void addDirset(DirSet dirset) {
        dirsets.add(dirset);
    }

    /**
     * Only the text is kept, and it is later appended without getSafeCLIArgument.
     */
    public void addConfiguredUrl(CLIOptionType url) {
        urls.add(url.getText());
    }

    /**
     * Adds the bare name when the text is null or parses as true. Boolean.parseBoolean ignores
     * case, so "TRUE" adds the flag and returns true, while "yes" or "" add nothing and return
     * false.
     */
    protected boolean addFlag(String name, CLIOptionType content) {
        if ((content.getText() != null) && (!Boolean.parseBoolean(content.getText()))) {
            return false;
        }
        if (!cliargs.isEmpty()) {
            cliargs.append(' ');
        }
        cliargs.append(name);
        return true;
    }

    /**
     * Blank or whitespace-only text adds nothing, not even the name. Otherwise the name and the
     * quoted value are appended as two words.
     */
    protected void addOption(String name, CLIOptionType content) {
        if ((content.getText() == null) || (content.getText().trim().isEmpty())) {
            return;
        }
        if (!cliargs.isEmpty()) {
            cliargs.append(' ');
        }
        cliargs.append(name);
        cliargs.append(' ');
        cliargs.append(CLIUtils.getSafeCLIArgument(content.getText()));
    }

    /**
     * Appends one quoted argument with no option name, skipping null or blank input.
     */
    protected void addValue(String value) {
        if ((value == null) || (value.trim().isEmpty())) {
            return;
        }
        if (!cliargs.isEmpty()) {
            cliargs.append(' ');
        }
        cliargs.append(CLIUtils.getSafeCLIArgument(value));
    }

    protected void addValue(CLIOptionType content) {
        if ((content.getText() == null) || (content.getText().trim().isEmpty())) {
            return;
        }
        if (!cliargs.isEmpty()) {
            cliargs.append(' ');
        }
        cliargs.append(CLIUtils.getSafeCLIArgument(content.getText()));
    }

    /**
     * The text is glued to -J without quoting, so "Xmx512m" becomes "-JXmx512m" and must not
     * contain spaces.
     */
    protected void addJVMOption(CLIOptionType content) {
        if ((content.getText() == null) || (content.getText().trim().isEmpty())) {
            return;
        }
        if (!cliargs.isEmpty()) {
            cliargs.append(' ');
        }
        cliargs.append("-J");
        cliargs.append(content.getText());
    }

    public void execute() {
        // Length before any targets are added, used by finally to truncate back.
        int configured = cliargs.length();
        try {
            if (fileparam != null) {
                // try to find out if there is a valid target to process before adding fileparam
                boolean hastargets = false;
                // Scanning stops at the first set with an included file. Directory sets are
                // checked only if no file matched.
                for (FileSet fileset : filesets) {
                    DirectoryScanner scanner = fileset.getDirectoryScanner(getProject());
                    if (scanner.getIncludedFiles().length >= 1) {
                        hastargets = true;
                        break;
                    }
                }
                if (!hastargets) {
                    for (DirSet dirset : dirsets) {
                        DirectoryScanner scanner = dirset.getDirectoryScanner(getProject());
                        if (scanner.getIncludedDirectories().length >= 1) {
                            hastargets = true;
                            break;
                        }
                    }
                }
                if (!hastargets) {
                    // URLs count as targets even when no set matched anything.
                    hastargets = !urls.isEmpty();
                }
                if (hastargets) {
                    if (!cliargs.isEmpty()) {
                        cliargs.append(' ');
                    }
                    cliargs.append(fileparam);
                }
            }

            for (FileSet fileset : filesets) {
                DirectoryScanner scanner = fileset.getDirectoryScanner(getProject());
                File basedir = scanner.getBasedir();
                String[] targets = scanner.getIncludedFiles();
                for (String s : targets) {
                    File target = new File(basedir, s);
                    if (!cliargs.isEmpty()) {
                        cliargs.append(' ');
                    }
                    // Each file is joined to its scanner's base directory, so the relative paths
                    // of every set resolve correctly.
                    cliargs.append(CLIUtils.getSafeCLIArgument(target.getAbsolutePath()));
                }
            }
            for (DirSet dirset : dirsets) {
                DirectoryScanner scanner = dirset.getDirectoryScanner(getProject());
                File basedir = scanner.getBasedir();
                String[] targets = scanner.getIncludedDirectories();
                for (String s : targets) {
                    File target = new File(basedir, s);
                    if (!cliargs.isEmpty()) {
                        cliargs.append(' ');
                    }
                    cliargs.append(CLIUtils.getSafeCLIArgument(target.getAbsolutePath()));
                }
            }

            for (String url : urls) {
                if (!cliargs.isEmpty()) {
                    cliargs.append(' ');
                }
                cliargs.append(url);
            }

            String cmd = CLIUtils.getSafeCLIArgument(executable.getAbsolutePath());
            if (!cliargs.isEmpty()) {
                cmd += " " + cliargs;
            }
            // The full command is echoed before it runs.
            System.out.println(cmd);

            // The whole command is split on whitespace outside quotes, so an argument that passed
            // through getSafeCLIArgument stays one argument; any other must be free of spaces.
            Process proc = Runtime.getRuntime().exec(Commandline.translateCommandline(cmd));

            // The platform default charset name is handed to both redirectors.
            String encoding = Charset.defaultCharset().name();
            StreamRedirector stdout = new StreamRedirector(proc.getInputStream(), System.out, encoding);
            StreamRedirector stderr = new StreamRedirector(proc.getErrorStream(), System.err, encoding);
            // Both readers start before waitFor, so the child's output is consumed while it runs.
            stdout.start();
            stderr.start();
            int exitcode = proc.waitFor();
            // Be sure nothing in output is missed by waiting until both redirectors have finished
            while (stdout.isAlive() || stderr.isAlive()) {
                try {
                    // An interrupted sleep is ignored and polling continues.
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
            if (exitcode != 0) {
                // The message shows the executable path and the code, for example "tool returned
                // 2".
                throw new BuildException(executable + " returned " + exitcode);
            }
        } catch (Exception e) {
            // With failonerror false, any failure, including a missing executable, a nonzero exit
            // code or an interrupted wait, is swallowed and the build goes on.
            if (failonerror) {
                // A BuildException is rethrown unchanged and any other exception is wrapped in
                // one.
                throw (e instanceof BuildException) ? (BuildException) e : new BuildException(e);
            }
        } finally {
            // Drop the file parameter and targets, so a second run of this instance adds them anew
            cliargs.setLength(configured);
        }
    }

    /**
     * Reports the value set by setFailonerror, which defaults to false.
     */
    public boolean getFailonerror() {
        return failonerror;
    }
}
