/*
 * Text screen for help. It reads two UTF strings, a title and then a help text, from the /help.bin
 * resource. It shows either the title with a built-in list of controls or the help text alone. Its
 * Back command puts the given canvas back on screen through the Display of Midlet.instance.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class HelpForm
        extends Form
        implements CommandListener {
    public Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 2);
    public GameCanvas returnScreen;
    public String title;
    public String helpText;

    /**
     * gameMode true shows the title from help.bin plus the fixed control list; false shows only
     * the help text.
     */
    public HelpForm(GameCanvas returnScreen, boolean gameMode) {
        super("");

        this.returnScreen = returnScreen;
        this.setCommandListener(this);
        this.addCommand(backCommand);

        try {
            InputStream is = this.getClass().getResourceAsStream("/help.bin");
            DataInputStream dis = new DataInputStream(is);

            // readUTF reads a length-prefixed modified UTF-8 string, so the file must hold these
            // two strings in this order; a read failure is only logged and leaves any unread field
            // null.
            title = dis.readUTF();

            helpText = dis.readUTF();

            dis.close();

        } catch (Exception e) {
            System.out.println("help:" + e);
        }

        if (gameMode) {
            this.append(title + "\n操作说明" +
                         "\n菜单界面" +
                         "\n方向键左（或数字键4）：\n菜单指令向左移动" +
                         "\n方向键右（或数字键6）：\n菜单指令向右移动" +
                         "\n左软键：\n菜单/确定" +
                         "\n右软键：\n返回" +
                         "\n游戏中界面" +
                         "\n导航键上/数字键2： \n光标向上移动" +
                         "\n导航键下/数字键8： \n光标向下移动" +
                         "\n数字键5： \n确定键"
                        );
        } else {
            this.append(helpText);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Display.getDisplay(Midlet.instance).setCurrent(returnScreen);
        }
    }
}
