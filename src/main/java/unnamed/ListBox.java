/*
 * Text editor whose extra item commands insert template snippets at the caret. Each placeholder is
 * split at "{#c}" into a prefix and suffix, and the matching command inserts both parts together.
 * Commands it did not create go to TextEditor.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class ListBox extends TextEditor {
    private String[] prefixes;
    private String[] suffixes;
    private Command[] commands;

    public ListBox(Theme owner, String text, int maxLength, String[] commandNames, String[] placeholders, int width) {
        super(owner, text, maxLength, 0, width);
        this.textBox.setString(text);

        // Names or placeholders beyond the shorter of the two arrays are ignored.
        int minLen = Math.min(placeholders.length, commandNames.length);
        commands = new Command[minLen];
        prefixes = new String[minLen];
        suffixes = new String[minLen];

        for (int i = 0; i < minLen; i++) {
            commands[i] = new Command(commandNames[i], Command.ITEM, 2);
            textBox.addCommand(commands[i]);

            int index = placeholders[i].indexOf("{#c}");
            if (index >= 0) {
                prefixes[i] = placeholders[i].substring(0, index);
                suffixes[i] = placeholders[i].substring(index + "{#c}".length());
            } else {
                prefixes[i] = placeholders[i];
                suffixes[i] = "";
            }
        }
    }

    public final void commandAction(Command c, Displayable d) {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] == c) {
                int totalLen = textBox.size() + suffixes[i].length() + prefixes[i].length();
                // Both parts must fit together or nothing is inserted: size 95, prefix 3 and
                // suffix 4 exceed a maximum of 100.
                if (totalLen <= textBox.getMaxSize()) {
                    int pos = textBox.getCaretPosition();
                    textBox.insert(prefixes[i], pos);
                    if (suffixes[i].length() > 0) {
                        // The suffix goes directly after the inserted prefix.
                        pos += prefixes[i].length();
                        textBox.insert(suffixes[i], pos);
                    }
                }
                return;
            }
        }
        super.commandAction(c, d);
    }
}
