/*
 * Carries five string values for confirming a CSI import: the file name, the import data, and the
 * category, subcategory and item names, each stored and returned unchanged.
 */
package com.calvodex.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.logging.Logger;

public class ConfirmCSIImportForm extends ActionForm{

    private static Logger logger = Logger.getLogger(ConfirmCSIImportForm.class.getName());
    /**
     * All five fields are declared on one line without private, so classes in the same package can
     * read or write them directly, bypassing the setters. Each starts as null.
     */
    String fileName = null,importData = null,categoryName = null,subCategoryName = null,itemName = null;
    
    public void setFileName(String s){
        this.fileName = s;
    }
    
    public String getFileName(){
        return this.fileName;
    }
    
    public void setImportData(String s){
        this.importData = s;
    }
    
    public String getImportData(){
        return this.importData;
    }
    
    public void setCategoryName(String  s){
        this.categoryName = s;
    }
    
    public String getCategoryName(){
        return this.categoryName;
    }
    
    public void setSubCategoryName(String s){
        this.subCategoryName = s;
    }
    
    public String getSubCategoryName(){
        return this.subCategoryName;
    }
    
    public void setItemName(String  s){
        this.itemName = s;
    }
    
    public String getItemName(){
        return this.itemName;
    }
    
}
