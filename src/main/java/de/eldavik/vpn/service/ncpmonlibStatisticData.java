/*
 * Holds a snapshot of one connection's state and counters as public mutable fields: media and
 * channel values, encryption and compression, PPP finish and error codes, firewall and
 * friendly-net states, EAP and EPSec results, an optional drop message, byte counters, assigned
 * addresses, configured modes and a licence state. It has no behaviour of its own beyond the
 * constructor. Every field is written and read directly by whoever holds the object.
 */
package de.eldavik.vpn.service;

public class ncpmonlibStatisticData {

		  public int  mediatype;
		  public int  twophasecon;
		  public int  crypt;
		  public int  comp;

		  // Finish code of PPP to be analyzed by GUI
		  public int  pppFinish;

		  // Error code
		  public int  errorCode;

		  // Connection Counter
		  public int  conCount;
		  public int  localConCount;

		  public int  comStat;

		  public int  firewallState;
		// 0 -  not installed
		// 1 -  inactive
		// 2 -  activeAdditiv
		// 3 -  activeRestiv

		  public int  friendlyNetState;
		  // 0 - no friendly net
		  // 1 - Broadcast allowed
		  // 2 - no broadcast

		  public int  fwActiveState;
		  // 0 - inactive
		  // 1 - active


		  // EAP state (0 == no error, other == error )
		  public int  eapState;

		  // EPSec state (0 == no error, other == error )
		  public int  epsecState;

		  // EAP authentication type
		  public int  eapType;

		  // Length of optional drop message
		  public int  aceMsgLen;

		  // drop message buffer
		  public String aceMsg;

		  // buffer length
		  public int  aceBufLen;

		  // drop buffer
		  public String aceBuf;

		  public int  chan0S;
		  public int  chan1S;
		  public int  pathFinder;
		  public int  conStatsConTime;
		  /**
		   * The only counter declared long. The other byte counters below are int.
		   */
		  public long conStatsTotTxBytes;
		  public int  conStatsTotRxBytes;
		  public int  conStatsIPTxBytes;
		  public int  conStatsIPRxBytes;
		  public int  conStatsIPXTxBytes;
		  public int  conStatsIPXRxBytes;
		  /**
		   * Addresses are kept as text. They stay empty strings until something assigns them.
		   */
		  public String conStatsIpAddress;
		  public String conStatsIpAddressNas;
		  public String conStatsIpAddressDns;
		  public String conStatsIpAddressGw;
		  public int  conStatsSecMode;
		  public int  conStatsEncryptMode;
		  public int  conStatsConTimeout;
		  public int  confDataSecMode;
		  public int confDataCryptMode;
		  public int  confDataL2TPMode;
		  public int confDataCompMode;
  		  public int  confDataMultiLink;
  		  public int  confDataOTPMode;
  		  public int licState;

	/**
	 * Sets every declared field, so a fresh object reports zero for all numbers and an empty
	 * string for all text.
	 */
	public ncpmonlibStatisticData() {
			// Java already defaults int and long fields to 0, so these zero assignments restate
			// the defaults.
			this.mediatype          = 0;
		    this.twophasecon        = 0;
		    this.crypt              = 0;
		    this.comp               = 0;
		    this.pppFinish          = 0;
		    this.errorCode          = 0;
		    this.conCount           = 0;
		    this.localConCount      = 0;
		    this.comStat            = 0;
		    this.firewallState      = 0;
		    this.friendlyNetState   = 0;
		    this.fwActiveState      = 0;
		    this.eapState           = 0;
		    this.epsecState         = 0;
		    this.eapType            = 0;
		    this.aceMsgLen          = 0;
		    // String fields would otherwise start as null. Giving each an empty string lets
		    // readers call methods such as length() without a null check.
		    this.aceMsg             = new String();
		    this.aceBufLen          = 0;
		    this.aceBuf             = new String();
		    this.chan0S             = 0;
		    this.chan1S             = 0;
		    this.pathFinder         = 0;
		    this.conStatsConTime    = 0;
		    this.conStatsTotTxBytes = 0;
		    this.conStatsTotRxBytes = 0;
		    this.conStatsIPTxBytes  = 0;
		    this.conStatsIPRxBytes  = 0;
		    this.conStatsIPXTxBytes = 0;
		    this.conStatsIPXRxBytes = 0;
		    this.conStatsIpAddress  = new String();
		    this.conStatsIpAddressNas = new String();
		    this.conStatsIpAddressDns = new String();
		    this.conStatsIpAddressGw  = new String();
		    this.conStatsSecMode    = 0;
		    this.conStatsEncryptMode  = 0;
		    this.conStatsConTimeout   = 0;
		    this.confDataSecMode      = 0;
		    this.confDataCryptMode    = 0;
		    this.confDataL2TPMode     = 0;
		    this.confDataCompMode     = 0;
		    this.confDataMultiLink    = 0;
		    this.confDataOTPMode      = 0;
		    this.licState             = 0;
		}
}
