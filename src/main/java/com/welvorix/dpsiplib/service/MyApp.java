/*
 * Wraps one pjsua2 Endpoint for the SIP service. The constructor creates the endpoint and its
 * config, with logging routed to MyLogWriter. init creates, configures and starts the library with
 * UDP and TCP transports, and addAcc and delAcc keep the live account list. deinit saves settings
 * back to pjsua2.json in the app directory, then destroys the library. The endpoint and the
 * observer are static, so every instance shares them, and init must run before deinit because
 * deinit builds its path from the directory that init stores.
 */
package com.welvorix.dpsiplib.service;

import com.welvorix.dpsiplib.utils.DPLog;

import java.io.File;
import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class MyApp {
	
	public ArrayList<MyAccount> accList = new ArrayList<MyAccount>();
	private ArrayList<MyAccountConfig> accCfgs = new ArrayList<MyAccountConfig>();
	private EpConfig epConfig;
	private TransportConfig sipTpConfig;
	public static MyAppObserver observer;

	private MyLogWriter logWriter;
	
	static {
        try {
        	System.loadLibrary("openh264");
            System.loadLibrary("yuv");
            System.loadLibrary("webrtc");
        } catch (UnsatisfiedLinkError e) {
        	DPLog.println("UnsatisfiedLinkError: " +
                                  e.getMessage());
        	DPLog.println(
		    "This could be safely ignored if you " +
		    "don't need video.");
        }
    	
        System.loadLibrary("pjsua2");
        DPLog.println("Library loaded");
    }
    
    /**
     * Set by the constructor and cleared by deinit, so code that reads it after deinit sees null.
     */
    public static Endpoint ep;

	private final String configName = "pjsua2.json";
	private String appDir;
	private final int SIP_PORT = 5060;
	private final int LOG_LEVEL = 4;
	
	public MyApp()
	{
		logWriter = new MyLogWriter();
		
		epConfig = new EpConfig();
		
		LogConfig log_cfg = epConfig.getLogConfig();
		
		log_cfg.setWriter(logWriter);
		
		ep = new Endpoint();
		
		if (DPLog.getLogPrint()) {
			ep.setLogPrint(1);
		}else{
			ep.setLogPrint(0);
		}
		
		sipTpConfig = new TransportConfig();
	}

	public void init(MyAppObserver obs, String app_dir, String localip)
	{
		init(obs, app_dir, localip, false);
	}
	
	public void init(MyAppObserver obs, String app_dir, String localip, boolean own_worker_thread)
	{
		/* Create Endpoint */
		observer = obs;
		appDir = app_dir;
	    // If libCreate or libInit throws, init returns silently and leaves the library unstarted,
	    // with no transports.
	    try {
			ep.libCreate();
		} catch (Exception e) {
			return;
		}
		
		/* Load config */
		String configPath = appDir + "/" + configName;
		DPLog.println("MyApp init filename="+configPath);
		File f = new File(configPath);
		// A saved config supplies endpoint, transport and account settings; otherwise only the SIP
		// port is set, to 5060.
		if (f.exists()) {
			loadConfig(configPath);
		} else {
			sipTpConfig.setPort(SIP_PORT);
		}
		UaConfig ua_cfg = epConfig.getUaConfig();
		ua_cfg.setUserAgent("Pjsua2 Android " + ep.libVersion().getFull());
		StringVector stun_servers = new StringVector();
		ua_cfg.setStunServer(stun_servers);
		// With a thread count of 0, pjsua2 creates no worker threads, so events are processed only
		// when the application polls for them.
		if (own_worker_thread) {
			ua_cfg.setThreadCnt(0);
			ua_cfg.setMainThreadOnly(true);
		}

		/* Init endpoint */
		try {
			ep.libInit(epConfig);
		} catch (Exception e) {
			return;
		}
		
		/* Create UDP and TCP SIP transports */
		try {
			// UDP and TCP share one transport config and so one port; a failure of either is
			// logged, and the rest of startup continues.
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
				sipTpConfig);
		} catch (Exception e) {
			DPLog.println(e.toString());
		}
		try {
			ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,
				sipTpConfig);
		} catch (Exception e) {
			DPLog.println(e.toString());
		}
		
		try {
			ep.libStart();
		} catch (Exception e) {
			DPLog.println(e.toString());
		}
	}
	
	public MyAccountConfig getaccCfg()
	{
		// Returns the first account config read from the file, or null when none was loaded.
		return accCfgs.size()>0?accCfgs.get(0):null;
	}
	
	public MyAccount addAcc(AccountConfig cfg) 
	{
		DPLog.println("myapp addAcc ");
		MyAccount acc = new MyAccount(cfg);
		// An account whose creation fails is not added to accList, and the caller gets null.
		try {
			acc.create(cfg);
		DPLog.println("myapp create1 ");
		} catch (Exception e) {
			DPLog.println("myapp addAcc acc = null");
			return null;
		}
		
		accList.add(acc);
		return acc;
	}
	
	public void delAcc(MyAccount acc) 
	{
		accList.remove(acc);
	}
	
	private void loadConfig(String filename)
	{
		JsonDocument json = new JsonDocument();
		try {
			/* Load file */
			json.loadFile(filename);
			ContainerNode root = json.getRootContainer();

			/* Read endpoint config */
			epConfig.readObject(root);
			
			/* Read transport config */
			ContainerNode tp_node = root.readContainer("SipTransport");
			sipTpConfig.readObject(tp_node);

			/* Read account configs */
			accCfgs.clear();
			ContainerNode accs_node = root.readArray("accounts");
			DPLog.println("MyAPP loadConfig node");
			// Accounts are read one by one from the array until none remain unread; an exception
			// partway keeps whatever was read before it.
			while(accs_node.hasUnread()) {
				DPLog.println("MyAPP loadConfig node accs_node.hasUnread");
				MyAccountConfig acc_cfg = new MyAccountConfig();
				acc_cfg.readObject(accs_node);
				accCfgs.add(acc_cfg);
			}
		} catch (Exception e) {
			DPLog.println(e.toString());
		}

		/* Release the native json document explicitly */
		json.delete();
	}
	
	/**
	 * Rebuilds accCfgs from the live accounts and their buddies, so configs loaded from file but
	 * never turned into accounts are not written back.
	 */
	private void buildAccConfigs() {
		accCfgs.clear();
		for (int i = 0; i < accList.size(); i++) {
			MyAccount acc = accList.get(i);
			MyAccountConfig my_acc_cfg= new MyAccountConfig();
			my_acc_cfg.accCfg = acc.cfg;
			my_acc_cfg.buddyCfgs.clear();
			for (int j = 0; j < acc.buddyList.size(); j++) {
				MyBuddy bud = acc.buddyList.get(j);
				my_acc_cfg.buddyCfgs.add(bud.cfg);
			}
			accCfgs.add(my_acc_cfg);
		}
	}
	
	private void saveConfig(String filename)
	{
		JsonDocument json = new JsonDocument();

		try {
			/* Write endpoint config */
			json.writeObject(epConfig);

			/* Write transport config */
			ContainerNode tp_node = 
			json.writeNewContainer("SipTransport");
			sipTpConfig.writeObject(tp_node);

			/* Write account configs */
			buildAccConfigs();
			ContainerNode accs_node = json.writeNewArray("accounts");
			for (int i = 0; i < accCfgs.size(); i++) {
				accCfgs.get(i).writeObject(accs_node);
			}

		   /* Save the file */
		   json.saveFile(filename);
		} catch (Exception e) {
			DPLog.println(e.toString());
		}

		/* Release the native json document explicitly */
		json.delete();
	}
	
	public void deinit()
	{
		/* Save config and destroy library */
		String configPath = appDir + "/" + configName;
		saveConfig(configPath);
		
		Runtime.getRuntime().gc();
		try {
			ep.libDestroy();
		} catch (Exception e) {
			  
		}
		// delete frees the native endpoint, which is why ep is then set to null.
		ep.delete();
		ep = null;
	}
	
};
