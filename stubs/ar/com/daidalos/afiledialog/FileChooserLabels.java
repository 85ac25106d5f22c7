/*
 * Stand-in for the file chooser library's labels (ar.com.daidalos.afiledialog is not on Maven
 * Central): texts of the confirmation asked before a chosen file is reported. "$file_name" in the
 * message stands for the chosen file's name. A null field keeps the default text.
 */
package ar.com.daidalos.afiledialog;

public class FileChooserLabels {
    public String messageConfirmSelection;
    public String labelConfirmYesButton;
    public String labelConfirmNoButton;
}
