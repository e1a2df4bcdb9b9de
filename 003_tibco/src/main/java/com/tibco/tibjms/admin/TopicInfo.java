/*
 * Holds a topic's admin configuration and statistics, built in one of three ways: the public name
 * constructor for a new empty topic, the MapMessage constructor that decodes reply fields, or
 * from(CompositeData), which reads named items. Export transports are kept in a Vector paired with
 * an inherited flag: adding to an inherited list first discards it, and removing from one is
 * refused. pack writes the parent's fields, the explicit transport list and the channel into an
 * outgoing MapMessage, and toString renders the same state.
 */
package com.tibco.tibjms.admin;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.management.openmbean.CompositeData;

/**
 *
 *  TIBCO Enterprise Message Service Admin API topic
 * destination configuration
 * @see com.tibco.tibjms.admin.DestinationInfo
 *
 */

public class TopicInfo extends
				DestinationInfo {

    /**
     * Used by from(CompositeData), which fills the topic-specific fields after the superclass
     * constructor has read its own items from cd.
     */
    TopicInfo(String name, 
    		  CompositeData cd) throws Exception {
    	super(name, 2,cd);
    }

    
    
    /**
     * Durable subscription totals, read from "cd"/"cad" or from the
     * durableCount/activeDurableCount items.
     */
    private int durableCount;
    private int activeDurableCount;
    
    /**
     * Null when no channel is set; channelInherited is only assigned from the message when this is
     * non-null.
     */
    private String channel;
    private boolean channelInherited;
    
    private boolean multicastEnabled;
    
    private int subscriptionsCount;
   
    /**
     * Transport names as Strings in insertion order; when exportTransportsInherited is true the
     * entries came from elsewhere rather than being set on this topic.
     */
    private Vector exportTransports;
	private boolean exportTransportsInherited;
	
    /**
     * Constructor
     *   accepts the name of the topic destination in question
     *
     * @param  name name of the topic destination
     *
     */
    public
    TopicInfo(String name)
    {
      super(name,2);
      exportTransports = new Vector();
      exportTransportsInherited = false;
    }

    protected
    TopicInfo(MapMessage msg)
    throws JMSException
    {
        super(msg);
       
        msg.getInt("props");
        
        int props_ex = msg.getInt("propsex");
        
        // A zero "sc" falls back to the parent's consumer count, so sc=0 with 3 consumers yields
        // 3.
        subscriptionsCount = AdminUtils.getInt(msg,"sc");

        if(subscriptionsCount==0){
        	subscriptionsCount =super.getConsumerCount();
        }
        durableCount = msg.getInt("cd");
        activeDurableCount = msg.getInt("cad");
        
        channel = msg.getString("chan");
        // The inherited flag only applies when a channel is set
        if(channel!=null){
        	// Tests a single bit of the "propsex" flags; other bits are ignored here.
        	channelInherited = ((props_ex & 0x80) != 0);
        }
        multicastEnabled = msg.getBoolean("mc");
        
        // Reset before extraction so the list starts empty and is not inherited unless "explist"
        // says so.
        exportTransports = new Vector();
        exportTransportsInherited = false;
        extractExportTransports(msg);

    }
    
    /**
     * Reads keys "t0", "t1", ... until the first missing one, so t0="a", t1="b" and no t2 gives
     * [a, b], while t0 and t2 with no t1 gives only [a]. A JMSException is swallowed and can leave
     * a partial list with the inherited flag still false.
     */
    private void
    extractExportTransports(MapMessage msg)
    {
    	MapMessage explist = null;
        try {
        	explist = (MapMessage)AdminUtils.getMapMsg(msg,"explist");
        	if(explist==null) return;
	    	   String transport=null;
	    	   for(int i=0;(transport=explist.getString("t"+i))!=null;i++){
	    		   exportTransports.add(transport);
	    	   } 
	    	  exportTransportsInherited= AdminUtils.getBoolean(explist,"inh");
        } 
        catch(JMSException ex) {}
    }

    /**
     * Returns a fresh array, so changing it does not alter the topic's list.
     */
    public String[]
    getExportTransports()
    {
    	String[] transports = new String[exportTransports.size()];
    	for(int i=0;i<exportTransports.size();i++){
    		transports[i] = (String)exportTransports.elementAt(i);
    	}
        return transports;
    }
     
    public boolean
    areExportTransportsInherited()
    {
      return exportTransportsInherited;
    }
    
    public boolean
    isExportTransportsInherited()
    {
      return exportTransportsInherited;
    }
  
    /**
     * Null or empty names are rejected. On an inherited list the old entries are dropped first, so
     * inherited [a, b] plus "c" becomes the explicit list [c]. A name already present is not added
     * twice.
     */
    public void
    addExportTransport(String transport)
    throws TibjmsAdminInvalidNameException
    {
    	if(transport==null || transport.length()==0){
    		throw new TibjmsAdminInvalidNameException("Error adding transport, invalid name");
    	}
    
    	// Remove inherit case
    	if(exportTransportsInherited) {
    		exportTransportsInherited = false;
    		exportTransports.clear();
        }
       
    	// add if not already there
        if(exportTransports.contains(transport)==false){
        	exportTransports.add(transport);
        }
    }
    
    /**
     * A name that is not in the list leaves it unchanged, because Vector.remove just returns
     * false.
     */
    public void
    removeExportTransport(String transport)
    throws TibjmsAdminInvalidNameException,TibjmsAdminException
    {
    	if(transport==null || transport.length()==0){
    		throw new TibjmsAdminInvalidNameException("Error removing transport, invalid name");
    	}
    	
    	if(exportTransportsInherited){
    	    	throw new TibjmsAdminException("Error removing transport, export transports is inherited");
    	}
    	
      exportTransports.remove(transport);
     
    }
    
    public int
    getSubscriptionCount()
    {
      return subscriptionsCount;
    }
    
    public int
    getDurableSubscriptionCount()
    {
      return durableCount;
    }
    
    /**
     * Counts live subscribers via the parent's consumer count, unlike getSubscriptionCount, which
     * may hold the "sc" value.
     */
    public int
    getSubscriberCount()
    {
      return super.getConsumerCount();
    }

    public int
    getDurableCount()
    {
      return durableCount;
    }
 
    public int
    getActiveDurableCount()
    {
      return activeDurableCount;
    }

    public void setChannel(String channelName)
    {
    	this.channel = channelName;
    }
                    
    public String getChannel()
    {
      return channel;
    }
                    
    public boolean isChannelInherited()
    {
            return channelInherited;
    }

    public boolean isMulticastEnabled()
    {
      return multicastEnabled;
    }
    
    protected void
    pack(MessengerUtil util,MapMessage msg)
    throws JMSException
    {
    	super.pack(util,msg);
    	// When the list is inherited no "explist" entry is written at all. An empty explicit list
    	// still writes an empty explist. The channel is written even when it is null.
    	msg.setBooleanProperty("JMS_TIBCO_MSG_EXT", true);
        MapMessage explist = null;
    	if(exportTransportsInherited==false){
    		
    		explist = (MapMessage)util.getMapMessage();
    		for(int i=0;i<exportTransports.size();i++){
    			explist.setString("t"+i,(String)exportTransports.elementAt(i));
    		}
    		
       		// Add explist to msg
   			msg.setObject("explist",explist);
    	}
    	
    	msg.setString("chan",this.getChannel());
    }
        
    public String
    toString()
    {
  	    // For a topic "foo" with transports a and b this builds Topic['foo' + propString() +
  	    // ,export="a,b"], with star(flag) placed before each inherited value.
  	    String result = "Topic["+"'"+this.getName()+"'";
      
  	    result+=
  	    	this.propString();
  	    
  	    if(exportTransports.size()>0){
  	    	result+=","+star(exportTransportsInherited)+"export=";
  	    	result+="\"";
  	    	for(int i=0;i<exportTransports.size();i++){
  	    	  if(i!=0) result+=",";
  	    	  result+=(String)exportTransports.elementAt(i);
  	    	}
      	result+="\"";
  	    }
      
  	    if(this.getChannel()!=null){
  	    	result+=","+star(this.channelInherited)+
  	    		"channel="+   this.getChannel();
  	    }

  	    if(this.isMulticastEnabled()){
  	    	result+=",multicast";
  	    }

  	    result+="]";
  	    
        return result;
    }
    
    /**
     * Rejects null input or a composite type whose name differs from this class's name. The
     * Boolean and Integer items are unboxed into primitive fields, so a missing item throws
     * NullPointerException. A null exportTransports item leaves an empty list.
     */
    public static TopicInfo from(CompositeData cd) throws Exception{
    	if(cd==null){
    		throw new IllegalArgumentException("composite data cannot be null");
    	}
    	if(cd.getCompositeType().getTypeName().equals(TopicInfo.class.getName())==false){
    		throw new IllegalArgumentException("composite data not of the right type");
    	}
    	
    	TopicInfo ti = new TopicInfo((String)cd.get("name"),cd);
    	
    	if(ti!=null)	{
    		ti.channel=(String)cd.get("channel");
    		ti.channelInherited=(Boolean)cd.get("channelInherited");
    		ti.multicastEnabled=(Boolean)cd.get("multicastEnabled");
    		ti.durableCount=(Integer)cd.get("durableCount");
    		ti.activeDurableCount=(Integer)cd.get("activeDurableCount");
    		ti.exportTransportsInherited=(Boolean)cd.get("exportTransportsInherited");
    		ti.exportTransports= new Vector();
    	    String[] export =(String[])(String[])cd.get("exportTransports");
    	    if(export!=null){
    	    	for(int i=0;i<export.length;i++){
    	    		ti.exportTransports.add(export[i]);
    	    	}
    	    }
    	}
    	return ti;
    }
 
}  /* TopicInfo */
