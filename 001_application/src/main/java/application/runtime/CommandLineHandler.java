package application.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * This class is responsible for analyze the command line arguments.
 * <br>
 * It's very comfortable to use this class.
 * <br>
 * <div>Create a Object of this Class.</div>
 * <div>The ArgName is the key for retrieving the Arguments.</div>
 * <div>The Name of the Command is very important ;).</div>
 * <div>Once you add the Arguments to the Handler and parse them, then
 * it is much more easy to access the arguments.</div>
 */
public class CommandLineHandler {

    private List optionList = new ArrayList();

    private CommandLineParser parser;

    private Options options = new Options();

    private String commandName = "";

    public String getCommandName() {
        return commandName;
    }
    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }
    /**
     * Returns null when parsing fails. The parser must be set first. Options are added from
     * optionList again on every call. The argument true makes parsing stop at the first token that
     * is not an option, leaving the rest as plain arguments.
     */
    public CommandLine getCommandLineObject(String[] args) {
        try {
            Iterator itOption = optionList.iterator();
            while (itOption.hasNext()) {
                CommandLineOption opt = (CommandLineOption) itOption.next();
                options.addOption(opt.createOption());
            }
            return parser.parse(options, args, true);
        } catch (ParseException e) {
            return null;
        }

    }

    /**
     * Returns one entry per option, keyed by its argName, or null if parsing fails. Options
     * without values always map to null, so a null value does not show whether that flag was
     * given.
     */
    public Map retrieveParameterMap(String[] args) {

        try {
            Iterator itOption = optionList.iterator();
            while (itOption.hasNext()) {
                CommandLineOption opt = (CommandLineOption) itOption.next();
                options.addOption(opt.createOption());
            }

            Map parameterMap = new HashMap();
            CommandLine cmd = parser.parse(options, args, true);
            itOption = optionList.iterator();
            while (itOption.hasNext()) {
                CommandLineOption opt = (CommandLineOption) itOption.next();
                if (opt.isHasValue()) {
                    // Null is stored when the option was not given.
                    String[] values = cmd.getOptionValues(opt.getOptionName());
                    parameterMap.put(opt.getArgName(), values);
                } else {
                    parameterMap.put(opt.getArgName(), null);
                }
            }
            return parameterMap;
        } catch (ParseException e) {
            return null;
        }

    }

    /**
     * Lists only options already added by a parse call, so before the first parse the help shows
     * no options.
     */
    public void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(commandName, options);
    }
    /**
     * @return Returns the parser.
     */
    public CommandLineParser getParser() {
        return parser;
    }
    /**
     * @param parser
     *            The parser to set.
     */
    public void setParser(CommandLineParser parser) {
        this.parser = parser;
    }
    /**
     * @return Returns the optionList.
     */
    public List getOptionList() {
        return optionList;
    }
    /**
     * @param optionList
     *            The optionList to set.
     */
    public void setOptionList(List optionList) {
        this.optionList = optionList;
    }
}
