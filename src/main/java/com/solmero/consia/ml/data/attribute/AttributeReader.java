package com.solmero.consia.ml.data.attribute;

import com.google.common.collect.Lists;
import com.google.common.io.LineProcessor;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the attribute definitions from a classification file in ARFF format, stopping at the
 * start of the data section.
 */
public final class AttributeReader implements LineProcessor<AttributeResult> {
  
  private static final Logger logger = LoggerFactory.getLogger();
  
  public static final Pattern patternToSplitAttributesOn = Pattern.compile("\\s+");
  private int lineCount;
  
  private List<Attribute> attributes = Lists.newArrayList();

  
  @Override
  public boolean processLine(String line) throws IOException {
    boolean continueProcessing = false;
    lineCount++;
    
    //split line into parts on whitespace
    String[] splitLine = patternToSplitAttributesOn.split(line);

    if(splitLine[0].equals("@data")){
      logger.d("Found start of data section on line number: %d", lineCount);
    }
    else{
      if( splitLine[0].equals("@attribute") && splitLine.length == 3){
        //found attribute line
        Attribute attribute = parseAttribute(splitLine);
        attributes.add(attribute);
      }
      continueProcessing = true;
    }
    return continueProcessing;
  }

  /**
   * Removes the class attribute from the same list that getAttributes returns, so calling this
   * twice removes a second attribute. With no attributes at all, remove throws
   * IndexOutOfBoundsException.
   */
  @Override
  public AttributeResult getResult() {
    Attribute classAttr = null;
    int labelIndex = 0;
    //remove label attribute; the first attribute is used if none is named label
    for( int i=0; i<attributes.size(); i++){
      if (AttributeConstants.CLASS_LABEL.equals(attributes.get(i).getName())){
        labelIndex = i;
        break;
      }
   
    }
    classAttr = attributes.remove(labelIndex);
    AttributeResult result = new AttributeResult(attributes, classAttr);
    logger.d("Returning result(%s) after processing %d lines", result, lineCount);
    return result;
  }
  
  public List<Attribute> getAttributes(){
    return this.attributes;
  }
  
  /**
   * Any type other than numeric, discrete or a braced list leaves the attribute discrete with no
   * allowed values. A braced list must contain no spaces: {1,2,x} gives 1, 2 and x. A line ending
   * in "{1, 2}" splits into four tokens, so processLine never passes it here.
   */
  public static Attribute parseAttribute(String[] splitLine) {
    //line should have the format @attribute name attributeType
    //e.g., @attribute place_id {1,2,3,x,45,231,...}
    Attribute currentAttribute = new Attribute(splitLine[1]);
    if(splitLine[2].equals("numeric")){
      //isDiscrete = false
      currentAttribute.setDiscrete(false);
    }
    else if(splitLine[2].equals("discrete")){
      //discrete variable but values taken are not specified here
      //need to parse them when data section is reached
      currentAttribute.setNeedToParseDiscreteValsFromData(true);
     
    }
    
    
     //attribute type 
    else if ( splitLine[2].contains("{")){
      //must be discrete
      //first strip the curly brackets
      String attrTypeNoCurlies = splitLine[2].substring(1, splitLine[2].length() - 1);
      //now have list of classes separated by commas
      String[] allowedDiscreteVals = attrTypeNoCurlies.split(",");
      //now add them to the allowed values
      for (int j = 0; j < allowedDiscreteVals.length; j++){
        String allowedDiscreteVal = allowedDiscreteVals[j];
        currentAttribute.getAllowedDiscreteValues().add(allowedDiscreteVal.trim().intern());

      }
      
    }
    
    return currentAttribute;
  }
}
