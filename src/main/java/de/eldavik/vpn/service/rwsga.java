/*
 * Bridges the Java side and the native library "rwsdroid". It does this in two directions. Most
 * public methods forward their arguments unchanged to a matching private native method and return
 * its int result as is. The remaining methods call into the NcpMonService passed to the
 * constructor and turn its boolean answers into 1 or 0. The native methods can only be reached
 * after the static block has loaded the library. Per the init documentation, init should run once
 * before any connection, and close undoes it.
 */
package de.eldavik.vpn.service;

import android.Manifest;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

  public class rwsga 
  {
      static 
      {
    	  // Runs once, when the class is initialised, so the library is loaded before any native
    	  // method here can be invoked. If it cannot be found, class initialisation fails with
    	  // UnsatisfiedLinkError.
    	  System.loadLibrary("rwsdroid");
      }
      private NcpMonService core = null;
      
      public rwsga(NcpMonService core)
      {
    	  this.core = core;
      }

      public void setWorkingDir(String workingDirectory)
      {
    	  SetWorkingDirJni(workingDirectory);
      }
        
      private native void SetWorkingDirJni(String workingDirectory);
      
      /**
       * Creates the native database only when WRITE_EXTERNAL_STORAGE is granted. The file is a
       * hidden ".androidnsc.dat" in the external storage root; for a root of "/storage/emulated/0"
       * that gives "/storage/emulated/0/.androidnsc.dat". Without the permission only an error is
       * logged, and the caller gets no result to check.
       */
      public void createNcpDb(boolean addExtensions,boolean isWineUtility,int accessMask)
      {
          // Create database support
    	  if (ContextCompat.checkSelfPermission(core.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
    		  final String thefileRoot = Environment.getExternalStorageDirectory().getPath();	
    		  String nscdatname = thefileRoot + "/" + ".androidnsc.dat";
    		  CreateNcpDbJni(addExtensions,isWineUtility,accessMask,nscdatname);
    	  }
    	  else 
    	  {
    		  // No permission for this action
    		  Log.e("rwsga", "Permission not available to access the external storage");
    	  }
      }
      
      private native void CreateNcpDbJni(boolean addExtensions,boolean isWineUtility,int accessMask,String filename);
      
      
      /** 
       * Initializes the native client statistics.
       * This function should be called once before attempting to create a
       * connection.
       *
       * @return the result of the native initialization.
       */
      public int init()
      {
    	return InitJni();
      }
        
      private native int InitJni();
      
      /** Uninitializes the native client statistics.
       */
      public void close()
      {
    	  CloseJni();
      }
      
      private native void CloseJni();
      
      public void createReadThread(int mil)
      {
    	  CreateReadThreadJni(mil);
      }
      private native void CreateReadThreadJni(int mil);
      
      /**
       * Counterpart of createReadThread: it calls the native close for the read thread started
       * there.
       */
      public void stopReadThread()
      {
    	  CloseReadThreadJni();
      }
      private native void CloseReadThreadJni();
        
      public void connectMif(int connectionId)
      {
    	  mif32ConnectJni(connectionId);
      }
      
      private native void mif32ConnectJni(int connectionId);
      
      public void disconnectMif(int databaseOpenFlag)
      {
    	  mif32DisconnectJni(databaseOpenFlag);
      }
      
      private native void mif32DisconnectJni(int databaseOpenFlag);
      
      /**
       * The buffer and its length travel separately to native code, which receives both values
       * exactly as given. updateMib and deleteMib follow the same pattern.
       */
      public int getMib(int connectionId, int mibCode, byte[] opaqueData, int bufferLength)
      {
    	  return mif32GetMibJni(connectionId,mibCode,opaqueData,bufferLength);
      }
      
      private native int mif32GetMibJni(int connectionId, int mibCode, byte[] opaqueData, int bufferLength);
      
      public int updateMib(int connectionId, int mibCode, byte[] opaqueData, int bufferLength)
      {
    	  return mif32UpdMibJni(connectionId,mibCode,opaqueData,bufferLength);
      }
      
      private native int mif32UpdMibJni(int connectionId, int mibCode, byte[] opaqueData, int bufferLength);
      
      public int deleteMib(int connectionId, int mibCode, byte[] opaqueData, int bufferLength)
      {
    	  return mif32DelMibJni(connectionId,mibCode,opaqueData,bufferLength);
      }

      private native int mif32DelMibJni(int connectionId, int mibcode, byte[] opaqueData, int bufferlength); 

      public int getTrace(StringBuffer pTraceData)
      {
    	  return mif32GetTraceJni(pTraceData);
      }
      
      private native int mif32GetTraceJni(StringBuffer pTraceData);
      
      public int setTrace(int connectionId,int traceLevels, int traceFlags)
      {
    	  return mif32SetTraceJni(connectionId,traceLevels,traceFlags);
      }
      
      private native int mif32SetTraceJni(int connectionId,int traceLevels, int traceFlags);
      
      
      public int getLogMon(byte[] pMessage,int messageBufferLen )
      {
    	  return mif32GetLogMonJni(pMessage,messageBufferLen);
      }
      
      private native int mif32GetLogMonJni(byte[] pMessage,int messageBufferLen );
      
      /**
       * Passes all arguments unchanged to the core and returns 1 when it reports success,
       * otherwise 0.
       */
      public int  StartVirtualAdapter(byte[] assignedIp, byte[] assignedDns, int[] allowedDnsDataPorts,String diIp, int[] rangeStart, int[] rangeEnd,byte[][] inclusiveRoutesIn,byte[] inclusiveRoutesOut, boolean setDefaultGateway)
      {
    	  if(this.core.startVirtualAdapter(assignedIp,assignedDns,allowedDnsDataPorts,diIp,rangeStart,rangeEnd,inclusiveRoutesIn,inclusiveRoutesOut,setDefaultGateway) == true)
    	  {
    		  return 1;
    	  }
    	  return 0;
      }
      
      /**
       * Returns 1 whenever stopVirtualAdapter returns without throwing.
       */
      public int  StopVirtualAdapter()
      {
    	  this.core.stopVirtualAdapter();
    	  return 1;
      }
      
      public int PrepareVpnApi(String adapterIPv4, int setDefaultDns, int setSplitTunneling)
      {
    	  boolean booSetDefaultDns = false;
    	  boolean booSetSplitTunneling = false;
    	  
    	  // Only the exact value 1 turns an option on. For example, setDefaultDns = 2 or -1 leaves
    	  // booSetDefaultDns false.
    	  if(setDefaultDns == 1)
    		  booSetDefaultDns = true;
    	  if(setSplitTunneling == 1)
    		  booSetSplitTunneling = true;
    	  
    	  if(this.core.prepareVpnApi(adapterIPv4,booSetDefaultDns,booSetSplitTunneling) == true)
    	  {
    		  return 1;
    	  }
    	  return 0;
      }
      
      /**
       * Maps the core's result to 1 when the socket was protected, otherwise 0.
       */
      public int  ProtectSocket(int socket)
      {
    	  if(this.core.protectSocket(socket) == true)
    	  {
    		  return 1;
    	  }
    	  return 0;
      }
      
      public int ReadRegFipsMode()	// 1 if FIPS mode is enabled, otherwise 0
      {
    	  // Reads the boolean preference "settings_general_use_fips_mode" from the default shared
    	  // preferences. If it was never stored, the default false yields 0.
    	  boolean useFips = PreferenceManager.getDefaultSharedPreferences(core.getContext()).getBoolean("settings_general_use_fips_mode",false);
    	  if(useFips)
		  {
			  return 1;
		  }
    	  
    	  return 0;
      }
	  
  }
