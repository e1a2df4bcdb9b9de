/*
 * Sends one text message to a JMS queue from the command line. main checks for exactly seven
 * arguments and passes them to sender, which stores the connection settings in static fields,
 * builds a MessageProducer and asks it to create the queue message.
 */
package com.tibco.starter.ext;

import com.tibco.action.jms.MessageProducer;

public class BaseAbstractStarter{
    protected static MessageProducer jmsMsg = null;
    protected static String userName = null;
    protected static String password = null;
    protected static String URL= null;

        public static int sender(String textMessage, Boolean isESBMsg, String destinationQeue,String connectURL,String factory,String userLogin,String userPassword) {
                userName = userLogin;
                password= userPassword;
                URL = connectURL;
                jmsMsg = new MessageProducer(URL,userName,password);
                jmsMsg.createJmsQueueMessage(textMessage, isESBMsg, destinationQeue, factory);
        // The result is always 0 when createJmsQueueMessage returns normally.
        return 0;
        }

    public static void main(String[] args){
        // Any other argument count, including zero, only prints the error text.
        if (args.length == 7) {
        // Echoes the first six arguments, with the flag parsed to a boolean, and prints a fixed
        // mask in place of the seventh, which is the password.
        System.out.println(""+args[0]+(args[1].contentEquals("true"))+args[2]+args[3]+args[4]+args[5]+"********");
        System.out.println(sender(args[0], args[1].contentEquals("true"), args[2], args[3], args[4], args[5], args[6]));
        }else{
        System.out.println("invalid number of arguments");
        }
    }            
}
