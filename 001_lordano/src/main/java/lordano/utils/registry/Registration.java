package lordano.utils.registry;

import java.io.Serializable;

/*
 * Registration of one installation: who registered it, for which computer, the licensed
 * version (feature level) and capability level, and the optional registry password.
 * Kept sealed with the licence key in init/registry, or read from the hardware key.
 */
public class Registration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** names of the feature levels, indexed by getVersion (ConfigurationManager.ENTRY_LEVEL ...) */
	public static final String[] Feature_Level =
		{"Entry", "Standard", "Advanced", "Imaging", "Advanced Imaging", "Enterprise"};

	private String userName;
	private String companyName;
	private String computerName;
	private int version;
	private int level;
	private boolean evaluation;
	private boolean passwordEnabled;
	private String password;
	private String hint;

	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getCompanyName()
	{
		return companyName;
	}
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	public String getComputerName()
	{
		return computerName;
	}
	public void setComputerName(String computerName)
	{
		this.computerName = computerName;
	}
	/** feature level: an index of Feature_Level */
	public int getVersion()
	{
		return version;
	}
	public void setVersion(int version)
	{
		this.version = version;
	}
	/** capability: 0 reflectance, 1 ellipsometry, 2 both */
	public int getLevel()
	{
		return level;
	}
	public void setLevel(int level)
	{
		this.level = level;
	}
	/** true for a registration that only allows evaluation use */
	public boolean isEvaluation()
	{
		return evaluation;
	}
	public boolean isPasswordEnabled()
	{
		return passwordEnabled;
	}
	public void setPasswordEnabled(boolean passwordEnabled)
	{
		this.passwordEnabled = passwordEnabled;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public String getHint()
	{
		return hint;
	}
	public void setHint(String hint)
	{
		this.hint = hint;
	}
}
