package com.solmero.consia.ml.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Builds training bags by drawing records at random, with replacement.
 */
public class Bagger {

// create a bag with 'sizePercentOfOriginal' percent of the records, sampled with replacement
public DataRecords createBag(DataRecords originalData
    		, long sizePercentOfOriginal, Random randomGen)
{
   //determine the size of the bag
   int size = (int)((sizePercentOfOriginal / 100d) * originalData.getNumRecords());
   
   // create a bag based on the size
   // with replacement there might be some elements that are repeated more than once
   List<DataRecord> origDataRecords = originalData.getDataRecords();
   // The size above is truncated, so 50 percent of 7 records gives 3.
   List<DataRecord> newDataRecords = new ArrayList<DataRecord>();
   // With zero records the size is 0, so nextInt is never called with 0.
   for(int i=1; i<=size; i++)
   {
	   // randomGen.nextInt(originalData.getNumRecords()) always gives a valid index into the original records
     int rand = randomGen.nextInt(originalData.getNumRecords());
     // The bag holds the same record objects as the original list, so one record may appear
     // several times.
     newDataRecords.add(origDataRecords.get(rand));
   }
   
   // create new records
   DataRecords bag = new DataRecords(newDataRecords, originalData.getAttributes(), 
    originalData.getClassAttribute());
   return bag;
}
    
    /**
     * Requires at least two distinct classes, and only the first two are compared. For example, 30
     * against 100 records gives a ratio of 0.3 and an asymmetric bag, while 40 against 100 gives
     * 0.4 and regular bagging.
     */
    public DataRecords createDynamicBag(
        DataRecords originalData
      , long sizePercentOfOriginal
      , long minNumMinorRecordsPerXValClass
      , long samplingConstant, Random randomGen)
    {
        DataRecords bag = null;

        // determine the majority class
        List<DataRecords> records = new ArrayList<DataRecords>();
        List<String> classValues = originalData.getDistinctClasses();
        for(int i=1; i<=classValues.size(); i++)
            records.add(originalData.getRecordsForClass(classValues.get(i-1)));
        
        DataRecords majorityClass;
        DataRecords minorityClass;        
        // On a tie, the class at index 1 is treated as the majority.
        if( records.get(0).getNumRecords() > records.get(1).getNumRecords())
        {
            majorityClass = records.get(0);
            minorityClass = records.get(1);
        }
        else
        {
            majorityClass = records.get(1);
            minorityClass = records.get(0);
        }
        
        // if the classes are strongly unbalanced and the minority class is not empty use asymmetric 
        // otherwise use regular bagging
        double ratio = (double)minorityClass.getNumRecords() / majorityClass.getNumRecords();
        
        // minNumMinorRecordsPerXValClass becomes minRecords and samplingConstant becomes
        // maxRecords.
        if (ratio < 0.4 && minorityClass.getNumRecords() > 0)
            bag = createAsymmetricBag(originalData,  minNumMinorRecordsPerXValClass, samplingConstant, randomGen);
        else 
            bag = createBag(originalData, sizePercentOfOriginal, randomGen);
        return bag;
    }

/**
 * This gives a bag of data where there is an equal amount of class labels by taking 
 * records of the smaller class and taking an equal number of records 
 * from the bigger one
 */
public DataRecords createAsymmetricBag(DataRecords originalData
       , long minRecords, long maxRecords, Random randomGen)
    {
      // determine the majority class
      List<DataRecords> records = new ArrayList<DataRecords>();
      // Like createDynamicBag, this needs at least two distinct classes.
      List<String> classValues = originalData.getDistinctClasses();
      for(int i=1; i<=classValues.size(); i++)
          records.add(originalData.getRecordsForClass(classValues.get(i-1)));
      
      DataRecords majorityClass;
      DataRecords minorityClass;        
      if( records.get(0).getNumRecords() > records.get(1).getNumRecords())
      {
          majorityClass = records.get(0);
          minorityClass = records.get(1);
      }
      else
      {
          majorityClass = records.get(1);
          minorityClass = records.get(0);
      }
      
      //cap maxRecords at the size of the majority class, but never below minRecords
      if(majorityClass.getNumRecords() < maxRecords)
      {
    	  // With maxRecords 100 and a majority of 30 records, maxRecords becomes 50 if minRecords
    	  // is 50, or 30 if minRecords is 10.
    	  if(majorityClass.getNumRecords() < minRecords)
    	  {
    		  maxRecords = minRecords;
    	  }
    	  else
    		  maxRecords = majorityClass.getNumRecords();
      }
        
        
      DataRecords bag;
      if( minorityClass.getNumRecords() > 0 )
      {
          List<DataRecord> newDataRecords = new ArrayList<DataRecord>();
          // When the minority class has more than maxRecords records, maxRecords records are drawn
          // from each class.
          if( minorityClass.getNumRecords() > maxRecords ) 
          {
              // sample maxRecords records of the minority class with replacement
              for(int i=1; i<=maxRecords; i++)
              {
                  int rand = randomGen.nextInt( minorityClass.getNumRecords() );
                  newDataRecords.add( minorityClass.getDataRecords().get(rand));
              }
              
              // and the same number of the majority class
              for(int i=1; i<=maxRecords; i++)
              {
                  int rand = randomGen.nextInt( majorityClass.getNumRecords() );
                  newDataRecords.add( majorityClass.getDataRecords().get(rand));
              }
          }
          else
          {
              // first add all the smaller classes data
              newDataRecords.addAll(minorityClass.getDataRecords());
              
              //Calculation for sampling based on the percentage with some minimum number of 
              //minority examples
              double weight = ((double)(maxRecords - minRecords) / maxRecords);
              //This is like bagging over only the positive examples
              int minorityPersistCount = (int)(minRecords + weight * minorityClass.getNumRecords());
              
              //bagging over only the +ve examples
              for( int i=1; i<=(minorityPersistCount-minorityClass.getNumRecords()); i++ ) 
              {
                  // With maxRecords 100, minRecords 20 and 40 minority records: weight is 0.8 and
                  // minorityPersistCount is 52, so there are 12 extra minority draws here and 52
                  // majority draws below. No extra draws happen when the count does not exceed the
                  // minority size.
                  int rand =  randomGen.nextInt(minorityClass.getNumRecords());
                  newDataRecords.add(minorityClass.getDataRecords().get(rand));
              }
              
              // now add the same number of largest class data
              for(int i=1; i<=minorityPersistCount; i++)
              {
                  // Majority draws equal minorityPersistCount, which matches the total number of
                  // minority records in the bag.
                  int rand =  randomGen.nextInt(majorityClass.getNumRecords());
                  newDataRecords.add(majorityClass.getDataRecords().get(rand));
              }
          }
          
          // create the actual bag
          bag = new DataRecords(newDataRecords, originalData.getAttributes(), originalData.getClassAttribute());
      
      }
      else // default behavior since there is no minority class
          bag = createBag(originalData, 50,  randomGen);
      
      // An empty minority class falls back to a regular bag of 50 percent.
      return bag;
    }  
}
