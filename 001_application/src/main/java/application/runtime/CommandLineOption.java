/*
 * Holds the settings of one command-line option and turns them into a Commons CLI Option through
 * createOption, which CommandLineHandler calls for each listed option before parsing. The defaults
 * are no name, no value, not required, a ';' separator and a non-optional argument, so a bare
 * instance describes a plain flag.
 */
package application.runtime;

import org.apache.commons.cli.Option;

public class CommandLineOption {

    private String optionName = null;

    private String argName = null;

    private int argCount = 0;

    private String description;

    private boolean required = false;

    /**
     * Passed to Option.setValueSeparator, so Commons CLI can split one supplied argument into
     * several values at this character.
     */
    private char valueSeparator = ';';

    /**
     * Also read by CommandLineHandler.retrieveParameterMap: when false, that option's map entry is
     * null rather than its parsed values.
     */
    private boolean hasValue = false;

    private boolean optionalArg = false;

    public int getArgCount() {
        return argCount;
    }

    public String getArgName() {
        return argName;
    }

    public void setArgCount(int argCount) {
        this.argCount = argCount;
    }

    public void setArgName(String argName) {
        this.argName = argName;
    }

    public boolean isHasValue() {
        return hasValue;
    }

    public void setHasValue(boolean hasValue) {
        this.hasValue = hasValue;
    }

    public char getValueSeparator() {
        return valueSeparator;
    }

    public void setValueSeparator(char valueSeparator) {
        this.valueSeparator = valueSeparator;
    }

    public String getDescription() {
        return description;
    }

    public void setdescription(String description) {
        this.description = description;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * A set argCount replaces the value count implied by hasValue; left at 0, hasValue true keeps
     * its single value.
     */
    protected Option createOption() {
        // hasValue here gives the Option one expected argument; the setters after it then apply
        // required, separator, arg name, any explicit count and the optional-argument state.
        Option option = new Option(optionName, hasValue, description);
        option.setRequired(required);
        option.setValueSeparator(valueSeparator);
        option.setArgName(argName);
        if (argCount != 0) {
            option.setArgs(argCount);
        }
        option.setOptionalArg(optionalArg);

        return option;
    }

    public boolean isOptionalArg() {
        return optionalArg;
    }

    public void setOptionalArg(boolean optionalArg) {
        this.optionalArg = optionalArg;
    }

}
