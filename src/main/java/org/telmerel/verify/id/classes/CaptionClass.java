/*
 * Holds three strings: a doc type, a description and a caption. They are filled all at once by the
 * three-argument constructor, or one by one through setters after the empty constructor.
 */
package org.telmerel.verify.id.classes;

public class CaptionClass {

    /**
     * These fields have package access, so classes in this package can read them without the
     * getters.
     */
    String DocTypes;
    String CodeDescription;
    String CodeCaption ;

    // Empty constructor
    public CaptionClass(){

    }
    // constructor
    public CaptionClass(String DocType, String CodeDescription, String CodeCaption){
        // The parameter DocType is stored in the field DocTypes.
        this.DocTypes =DocType;
        this.CodeDescription =CodeDescription;
        this.CodeCaption=CodeCaption;
    }


    // getting DocType
    public String getDocTypes(){
        return this.DocTypes;
    }

    // setting DocType
    public void setDocTypes(String DocTypes){
        this.DocTypes = DocTypes;
    }
    // getting CodeDescription
    public String getCodeDescription(){
        return this.CodeDescription;
    }

    // setting CodeDescription
    public void setCodeDescription(String CodeDescription){
        this.CodeDescription = CodeDescription;
    }
    // getting Captions
    public String getCodeCaption(){
        return this.CodeCaption;
    }

    // setting Captions
    public void setCodeCaption(String CodeCaptions)
    {
        this.CodeCaption = CodeCaptions;
    }

}
