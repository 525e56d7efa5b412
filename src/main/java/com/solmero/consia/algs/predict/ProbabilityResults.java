package com.solmero.consia.algs.predict;

import com.solmero.consia.algs.predict.property.PropertyManager;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;

public class ProbabilityResults {

  private static PropertyManager pp = null;
  private static Logger logger = LoggerFactory.getLogger();
 
  private String predictedPLace="Unknown";
  private Calendar timeOfNextEvent=null,exitTime=null;
  private boolean secondPassMatch=false;
  boolean predictedMovingInNextXMins=false;
  //by default this is set to 15 minutes

  long movingInNextXMins = -1;

  ArrayList<Long> timesToEventEnd = new ArrayList<Long>();
  ArrayList<Long> timesToNextEvent = new ArrayList<Long>();
  int numerator=0;
  int denominator=0;
  double probability=-1;
  private long currentEventTime;

  public ProbabilityResults(PropertyManager pp,long currentEventTime)
  {
    ProbabilityResults.pp = pp;
    this.currentEventTime = currentEventTime;
    movingInNextXMins = pp.getLongProperty("PREDICT_MOVING_IN_NEXT_X_MINUTES");
  }

  public String getPredictedPLace() {
    return predictedPLace;
  }
  @Override
  public String toString() {
    return "ProbabilityResults [ predictedPlace="+predictedPLace + ", probability="+probability+"]";
  }
  public void setPredictedPLace(String predictedPLace) {
    this.predictedPLace = predictedPLace;
  }
  public double getProbability() {
    return probability;
  }
  public void setProbability(double probability) {
    this.probability = probability;
  }
  public void setTimeOfNextEvent(Calendar timeOfNextEvent)
  {
    this.timeOfNextEvent=timeOfNextEvent;
  }

  public Calendar getTimeOfNextEvent()
  {
    if(this.timeOfNextEvent != null)
      return this.timeOfNextEvent;
    else
      return calculateTimeOfNextEvent();

  }

  public Calendar calculateTimeOfNextEvent()
  {
    int pos=0;
    int removeNumPoints = 0;
    if(timesToNextEvent.size()>=100)
    {
      Collections.sort(timesToNextEvent);
      //here we drop the highest 1% of points
      removeNumPoints = timesToNextEvent.size()/100;
    }

    double timeInMillis=0;
    Calendar cal;
    if(pp.getStringProperty("PREDICT_TIME_PREDICTION_USE_MEDIAN").equalsIgnoreCase(Boolean.TRUE.toString())&& timesToNextEvent.size()>2)
    {
    	cal = new GregorianCalendar();
    	cal.setTimeInMillis(((long)median(timesToNextEvent))+currentEventTime);
      logger.i("Using median");
    }
    else
    {
      //find the mean of the times to next event
      for(pos=0;pos<timesToNextEvent.size()-removeNumPoints;pos++)
        timeInMillis+=timesToNextEvent.get(pos);

      if((timesToNextEvent.size()-removeNumPoints)>0)
        timeInMillis/=(timesToNextEvent.size()-removeNumPoints);
      cal = new GregorianCalendar();
      cal.setTimeInMillis((long)timeInMillis+currentEventTime);
    }

    return cal;
  }


  public Calendar getExitTime()
  {
    if(this.exitTime != null)
      return this.exitTime;
    else
      return calculateExitTime();
  }

  public Calendar calculateExitTime()
  {
    int pos=0;
    int removeNumPoints = 0;
    double timeInMillis=0;
    if(timesToEventEnd.size()>=100)
    {
      Collections.sort(timesToEventEnd);

      //here we drop the highest 1% of points
      removeNumPoints = timesToEventEnd.size()/100;
    }
    Calendar cal;
    if(pp.getStringProperty("PREDICT_TIME_PREDICTION_USE_MEDIAN").equalsIgnoreCase(Boolean.TRUE.toString())&& timesToEventEnd.size()>2)
    {
    	cal = new GregorianCalendar();
    	cal.setTimeInMillis(((long)median(timesToEventEnd))+currentEventTime);
    	predictedMovingInNextXMins = ((currentEventTime+(movingInNextXMins*60*1000))>=cal.getTimeInMillis()); 
	      logger.i("Using median");
    }
    else
    {
    	//find the mean of the times to event end
	    for(pos=0;pos<timesToEventEnd.size()-removeNumPoints;pos++)
	      timeInMillis+=timesToEventEnd.get(pos);
	
	    if((timesToEventEnd.size()-removeNumPoints)>0)
	      timeInMillis/=(timesToEventEnd.size()-removeNumPoints);
	
	    cal = new GregorianCalendar();
	    cal.setTimeInMillis((long)timeInMillis+currentEventTime);
	    
	    predictedMovingInNextXMins = ((currentEventTime+(movingInNextXMins*60*1000))>=cal.getTimeInMillis());
    }
    return cal;
  }

  //mode 1 = calculated exit time (mean or median)
  //mode 2 = last entry of the times to event end
  public Calendar getExitTime(int mode)
  {
    Calendar exitTime = new GregorianCalendar();

    if(mode==1)
    {
      exitTime=calculateExitTime();
    }
    else if(mode==2)
    {
      if(timesToEventEnd.size()>0)
        exitTime.setTimeInMillis(timesToEventEnd.get(timesToEventEnd.size()-1)+currentEventTime);
    }
    return exitTime;
  }

  /**
   * Compute the median of a list of long values; the list is sorted in place.
   * @param dataPoints the values
   * @return the median, or -1 if the list is empty
   */
  public static double median(ArrayList<Long> dataPoints)
  {
    if(dataPoints.size()<=0) return -1.0d;
    
    Collections.sort(dataPoints);
    
    int middle = dataPoints.size()/2;
    if(dataPoints.size()%2==1){
      return dataPoints.get(middle);
    }
    else{
      return (dataPoints.get(middle-1) + dataPoints.get(middle)) / 2.0;
    }
  }

  public void setExitTime(Calendar exitTime)
  {
    this.exitTime=exitTime;
  }
  public long getCurrentEventTime() {
    return currentEventTime;
  }
  public void setCurrentEventTime(long currentTime) {
    this.currentEventTime = currentTime;
  }
  public boolean isSecondPassMatch() {
    return secondPassMatch;
  }
  public void setSecondPassMatch(boolean secondPassMatch) {
    this.secondPassMatch = secondPassMatch;
  }
  public ArrayList<Long> getTimesToEventEnd() {
    return timesToEventEnd;
  }
  public ArrayList<Long> getTimesToNextEvent() {
    return timesToNextEvent;
  }
  public int getNumerator() {
    return numerator;
  }
  public void setNumerator(int numerator) {
    this.numerator = numerator;
  }
  public int getDenominator() {
    return denominator;
  }
  public void setDenominator(int denominator) {
    this.denominator = denominator;
  }

  public boolean isPredictedMovingInNextXMins() {
    return predictedMovingInNextXMins;
  }

  public void setPredictedMovingInNextXMins(boolean movingInNextXMins) {
    this.predictedMovingInNextXMins = movingInNextXMins;
  }

}
