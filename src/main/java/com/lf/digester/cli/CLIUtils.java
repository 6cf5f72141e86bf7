package com.lf.digester.cli;

import org.apache.tools.ant.types.Commandline;

public class CLIUtils {

    /**
     * Quotes the argument, where needed, so that it stays one argument when the command line is
     * split: double quotes round a value with a space, single quotes round one holding a double
     * quote, unchanged otherwise.
     */
    public static String getSafeCLIArgument(String argument) {
        // Ant throws BuildException when an argument holds both single and double quotes.
        return Commandline.quoteArgument(argument);
    }
}
