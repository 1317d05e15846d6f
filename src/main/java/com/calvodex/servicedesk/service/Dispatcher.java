/*
 * Static registry that fans persistence operation info out to observers according to the modules
 * each one watches. init must run first: it creates the observer list and builds one observer per
 * Observer element in server.home/conf/Observers.xml, passing each constructor a HashSet of its
 * module names. dispatch walks every registered observer, intersects its modules with the modules
 * touched, and publishes only that overlap. An exception from one observer is logged and the rest
 * are still notified. register, unRegister and dispatch need init to have run, since the list is
 * null until then.
 */
package com.calvodex.servicedesk.service;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.OperationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Dispatcher {
   private static final String CLASS_NAME = Dispatcher.class.getName();
   private static Logger logger = Logger.getLogger(CLASS_NAME);
   private static Element rootElement = null;
   /**
    * A copy-on-write list lets register and unRegister run during a dispatch without disturbing
    * its iteration, which works on a snapshot.
    */
   private static CopyOnWriteArrayList<Observer> observers = null;

   /**
    * Private constructor to avoid instance creation of Dispatcher
    */
   private Dispatcher() {
   }

   public static void init() throws Exception{
      // Calling init again replaces the list, so previously registered observers are dropped.
      observers = new CopyOnWriteArrayList<Observer>();
      initializeObservers();
   }

   /**
    * Returns root element of Observers.xml file
    * @return Element - root element of Observers.xml file
    * @throws Exception
    */
   private static Element getRootElement() throws Exception {
      FileInputStream fileStream = null;
      try {
         // new StringBuffer(null) throws NullPointerException, so server.home must be set.
         StringBuffer path = new StringBuffer(System.getProperty("server.home"));
         path.append(File.separator);
         path.append("conf");
         path.append(File.separator);
         path.append("Observers.xml");
         fileStream = new FileInputStream(path.toString());
         DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
         Document document = builder.parse(fileStream);
         rootElement = document.getDocumentElement();
      }
      finally{
         // The stream is closed in finally even when parsing throws.
         if (fileStream != null) {
            fileStream.close();
         }
      }
      return rootElement;
   }

   /**
    * Initializes observers
    * @throws Exception
    */
   private static void initializeObservers() throws Exception {
      Element observerElement = null;
      String className = null;
      Class cls = null;
      Method method = null;
      Observer observer = null;
      String[] modules = null;

      NodeList observers = getRootElement().getElementsByTagName("Observer");

      if(observers.getLength() > 0) {
         for(int i = 0; i< observers.getLength(); i++) {
            observerElement = (Element) observers.item(i);
            className = observerElement.getAttribute("class");
            // Module names are split on commas without trimming, so "request, change" yields "
            // change"; a missing modules attribute gives the set {""}.
            modules = observerElement.getAttribute("modules").split(",");
            // An exception for any entry stops the loop; observers registered before it stay
            // registered.
            cls = Class.forName(className);
            observer = (Observer)cls.getDeclaredConstructor(HashSet.class).newInstance(new HashSet(Arrays.asList(modules)));
            register(observer);
         }
      }
   }

   /**
    * Returns the modules in modulesToCheck that the observer watches, in modulesToCheck order, or
    * null rather than an empty set when none match; for example a watched set {request, change}
    * checked against [change, problem, request] gives [change, request].
    */
   private static LinkedHashSet<String> checkModulePresent(HashSet<String> modules,LinkedHashSet<String> modulesToCheck) {
      LinkedHashSet<String> temp = null;

      //Checks for intersection of modules
      Iterator<String> iterator = modulesToCheck.iterator();
      while(iterator.hasNext()) {
         String module = iterator.next();
         if (modules.contains(module)) {
            if (temp == null) {
               temp = new LinkedHashSet<String>();
            }
            temp.add(module);
         }
      }
      return temp;
   }

   /**
    * Notifies all the relevant observers
    * @param operationInfo - current operation information
    * @param modulesToCheck - modules to be checked
    * @param isModuleCreateDeleteOperation - check if this is a module create or delete operation
    */
   private static void notifyObservers(OperationInfo operationInfo, LinkedHashSet<String> modulesToCheck, boolean isModuleCreateDeleteOperation) {

      Observer observer = null;
      HashSet<String> modules = null;
      LinkedHashSet<String> temp = null;

      Iterator iterator = observers.iterator();
      while(iterator.hasNext()) {
         observer = (Observer)iterator.next();
         modules = observer.getModules();

         temp = checkModulePresent(modules, modulesToCheck);
         if(temp != null){
            try {
               observer.publish(operationInfo, temp, isModuleCreateDeleteOperation);
            }catch (Exception e) {
               notifyObserverFailure(observer, e);
            }
         }
      }
   }
   /**
    * Adds the observer
    * @param observer - Observer instance
    */
   public static void register(Observer observer) {
      observers.add(observer);
   }
   /**
    * Removes the observer
    * @param observer - Observer instance
    */
   public static void unRegister(Observer observer) {
      observers.remove(observer);
   }
   /**
    * Calls the notifyObervers method and dispatches the current operation information
    * @param operationInfo - current operation information
    */
   public static void dispatch(OperationInfo operationInfo,LinkedHashSet<String> modulesToCheck, boolean isModuleCreateDeleteOperation) {
      notifyObservers(operationInfo, modulesToCheck, isModuleCreateDeleteOperation);
   }

   private static void notifyObserverFailure(Observer observer, Exception e){
      logger.log(Level.SEVERE, "Observer has failed to publish data - " + e);
      e.printStackTrace();
   }
}
