/*
 * Login screen with user name, password and server IP fields. Go swaps the fields for a running
 * gauge and starts a CommThread on the entered IP with the application's shared frame queue; Exit
 * quits.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

public final class LoginForm extends Form implements CommandListener
{
	/**
	 * The third argument of each field is its maximum length in characters.
	 */
	private TextField UsrNameBox = new TextField("User Name: ", "Test", 12, TextField.ANY);
	private TextField PasswordBox = new TextField("Password: ", "Test", 12, TextField.PASSWORD);
	private TextField SrvAddBox = new TextField("Server IP: ", "127.0.0.1", 64, TextField.ANY);
	/**
	 * Indefinite, continuously running gauge; it is appended only after Go is pressed.
	 */
	private Gauge CntGauge = new Gauge("Connecting", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	private Command CmdGo = new Command("Go!", Command.SCREEN, 1);
	
	public LoginForm()
    {
        super("Login");
        try 
        {
            jbInit();
        } 
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    private void jbInit() throws Exception 
    {
        setCommandListener(this);
        addCommand(CmdGo);
        addCommand(new Command("Exit",Command.EXIT, 2));
        //Append the TextFields.
        append(UsrNameBox);
        append(PasswordBox);
        append(SrvAddBox);
    }

	public void commandAction(Command command, Displayable displayable) 
	{
		// Exit is matched by command type, Go by object identity.
		if (command.getCommandType() == Command.EXIT)
        {
			iViewer.quitApp();
        }
		
		if (command == CmdGo)
	    {
			// Removing Go afterwards keeps a second press from starting another CommThread.
			this.deleteAll();
		    this.append(CntGauge);
		    this.removeCommand(CmdGo);					
            new CommThread(SrvAddBox.getString(), iViewer.FrameQueue).start();
        }	
	}
}
