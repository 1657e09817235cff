package de.eldavik.vpn.service;

/**
 * Data passed to and from the XAuth credential dialog; the dialog writes the entered values and
 * the result back into the same object.
 */
public class ncpmonlibXAuthData {
	// dialog text comes from resource string
	public static int XAUTH_DLG_TEXT_FROMTEXTFIELD = 0x0000;
	// message is username
	public static int XAUTH_DLG_TEXT_USERNAME      = 0x0001;  
	// message is password
	public static int XAUTH_DLG_TEXT_PASSWORD      = 0x0002;  
	// message is username and password
	public static int XAUTH_DLG_TEXT_USERNAME_PASSWORD = 0x0003;  

	// bitmask for mask field 
	// (which Mask is used to decide which buttons, 
	// and IO fields are displayed )
	public static int XAUTH_DLG_MASK_USERNAME            = 0x00000001;
	/**
	 * The mask values are single bits and may be ORed together, e.g. USERNAME | PASSWORD = 0x3
	 * shows both fields.
	 */
	public static int XAUTH_DLG_MASK_PASSWORD            = 0x00000002;
	public static int XAUTH_DLG_MASK_PASSWORDRENEW       = 0x00000004;
	public static int XAUTH_DLG_MASK_DOMAINNAME          = 0x00000008;
	public static int XAUTH_DLG_MASK_PASSCODE            = 0x00000010;
	// bit 8 marks the OTP mode
	public static int XAUTH_DLG_MASK_OTP_MODE            = 0x00000100;  


	// currently supported types
	public int  type;   

	// dialogbox control
	public int  mask;

	// capture text id
	public int  textId;

	// dialog message
	public String text;

	// return values
	// Username string
	public String username;
	/* Password string */
	public String password;
	/* Token code string */
	public String tokencode;
	/* Domainname string */
	public String domainname;
	// Passcode
	public String passcode;

	// flag indicates if Username / Password / domainname should be saved to profile
	public int  saveToProfile;

	// return value of callback
	public boolean ret;

	// true if username is locked in profile
	public boolean usernameLocked;
	// true if password is locked in profile
	public boolean passwordLocked;
	// true if the option to save the credentials is disabled
	public boolean disableSaveInProfile;	

	/**
	 * All strings start empty, not null, so a cancelled dialog still leaves readable values.
	 */
	public ncpmonlibXAuthData() {
		this.type					= 0;
	    this.mask                  	= 0;
	    this.textId                	= 0;
	    this.text                  	= new String("");
	    this.username              	= new String("");
	    this.password              	= new String("");
	    this.tokencode             	= new String("");
	    this.domainname            	= new String("");
	    this.passcode              	= new String("");
	    this.saveToProfile         	= 0;
	    // Stays false unless the dialog sets it, so an untouched object reads as not confirmed.
	    this.ret                  	= false;
	    this.usernameLocked       	= false;
	    this.passwordLocked   		= false;	
	    this.disableSaveInProfile	= false;
	}
	
}
