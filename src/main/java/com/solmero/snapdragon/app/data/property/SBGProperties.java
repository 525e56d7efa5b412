/*
 * Reads and writes string-valued settings through the property DAO of one of two databases, with
 * one lazily created instance each: be() for BatteryAppDatabase and consia() for ConsiaDatabase.
 * An instance keeps only the database class. Each call fetches a database through getDb, uses its
 * DAO once and releases it in a finally block. Typed reads parse the stored text and fall back to
 * the caller's default on absence or error.
 */
package com.solmero.snapdragon.app.data.property;

import com.solmero.consia.battery.app.data.BatteryAppDatabase;
import com.solmero.consia.battery.app.data.BatteryAppDatabaseFactory;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.ConsiaDatabaseFactory;
import com.solmero.consia.data.DatabaseBase;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

public class SBGProperties {
	private static SBGProperties consiaInst;
	private static SBGProperties beInst;
	private static final Logger logger = LoggerFactory.getLogger();

	private static final class DatabaseTypeHolder<E,D>{
		
		/**
		 * Only this field is read; getDb compares it against the two database classes to pick a
		 * factory.
		 */
		private Class<D> dataBaseType;
	}

	private DatabaseTypeHolder databaseTypeHolder;

	private SBGProperties(DatabaseTypeHolder holder){
		this.databaseTypeHolder = holder;
	}
	
	/**
	 * The method is static and synchronized, so concurrent first calls lock the class and create
	 * at most one instance.
	 */
	public static synchronized SBGProperties be(){
		if(beInst == null) {			
			DatabaseTypeHolder be_DatabaseTypeHolder = new DatabaseTypeHolder<BatteryAppDatabaseFactory, BatteryAppDatabase>();
			be_DatabaseTypeHolder.dataBaseType = BatteryAppDatabase.class;		
			beInst = new SBGProperties(be_DatabaseTypeHolder);			
		}
		return beInst;
	}
	
	public static synchronized SBGProperties consia(){
		if(consiaInst == null) {						
			DatabaseTypeHolder consia_DatabaseTypeHolder = new DatabaseTypeHolder<ConsiaDatabaseFactory, ConsiaDatabase>();
			consia_DatabaseTypeHolder.dataBaseType = ConsiaDatabase.class;
			consiaInst = new SBGProperties(consia_DatabaseTypeHolder);			
		}
		return consiaInst;
	}
	
	private DatabaseBase getDb(){
		DatabaseBase db =null;

        // Each test assigns db only when the class matches, so a type matching neither check
        // leaves db null.
        db = (databaseTypeHolder.dataBaseType.isAssignableFrom(BatteryAppDatabase.class)) ? BatteryAppDatabaseFactory.getInstance().getDb():db;
        db = (databaseTypeHolder.dataBaseType.isAssignableFrom(ConsiaDatabase.class)) ? ConsiaDatabaseFactory.getInstance().getDb():db;

        return db;
	}
	
	private String getValueFromDb(String key) throws PersistenceException{
		DatabaseBase db = getDb();
		try{
			return db.getPropertyDao().getValue(key);
		}finally{
			// db can be null when getDb matched no type, hence the guard before release.
			if(db != null){
				db.release();
			}
		}
	}
	
	public <T extends Enum<T>> T getEnumValue(Class<T> enumClass, String property, T defaultValue){
		T ret = null;
		DatabaseBase db = getDb();
		try{
			 // On any exception ret stays null, so this caller gets null rather than defaultValue.
			 ret = db.getPropertyDao().getEnumValue(enumClass, property, defaultValue);
		}catch(Exception e){
			logger.e("SBGProperties.getEnumValue(): error getting [" + databaseTypeHolder.dataBaseType + "] enum: "+property+"from db.", e);
		}finally{
			if(db != null){
				db.release();
			}
		}
		return ret;
	}

	public <T> T getPropertyValue(String property, Class<T>  propertyType){
		return getPropertyValue(property, propertyType, null);
	}
		
	@SuppressWarnings("unchecked")
	public <T> T getPropertyValue(String property, Class<T>  propertyType, T defaultValue){
		T ret = defaultValue ;
		try {
			String v = getValueFromDb(property);
			if(v != null) {
				// The tests run in this order and the first match wins. Object.class or
				// Number.class matches Long, so a stored "1.5" fails Long.valueOf and the default
				// comes back instead.
				if(propertyType.isAssignableFrom(Long.class)){
					ret = (T) Long.valueOf(v);					
				} else if(propertyType.isAssignableFrom(Boolean.class)){ 
					// Boolean.valueOf never throws: any text other than "true" in any letter case
					// yields false.
					ret = (T) Boolean.valueOf(v);
				} else if(propertyType.isAssignableFrom(Integer.class)){ 
					ret = (T) Integer.valueOf(v);
				} else if(propertyType.isAssignableFrom(Float.class)){ 
					ret = (T) Float.valueOf(v);
				} else if(propertyType.isAssignableFrom(Double.class)){ 
					ret = (T) Double.valueOf(v);
				} else if(propertyType.isAssignableFrom(Byte.class)){ 
					ret = (T) Byte.valueOf(v);
				} else if(propertyType.isAssignableFrom(Short.class)){ 
					ret = (T) Short.valueOf(v);
				} else if(propertyType.isAssignableFrom(String.class)) {
					ret = (T) v;
				} else {
					// This is thrown inside the try, so the catch below turns it into the default
					// instead of passing it to the caller.
					throw new IllegalArgumentException("Type "+propertyType+" not supported.");
				}
			} else {
				//not found				
				if(defaultValue != null){
					ret = (T) defaultValue;
				}
			}
		} catch (Exception e) {
			// NumberFormatException and DAO failures also land here; with a null defaultValue the
			// result is null.
			logger.e("SBGProperties.getPropertyValue(): error getting [" + databaseTypeHolder.dataBaseType + "] property: "+property+"from db.", e);
			if(defaultValue != null){
				ret = (T) defaultValue;
			}
		}
		return ret;
	}
	
	public void setPropertyValue(String property, Object value){
		logger.d("SBGProperties.setPropertyValue(): setting: "+property+" to: "+value);
		DatabaseBase db = getDb();
		try{
			 // A null value throws NullPointerException on toString, which is caught and logged,
			 // so nothing is stored.
			 db.getPropertyDao().setUserValue(property, value.toString());
		}catch(Exception e){
			logger.e("SBGProperties.setPropertyValue(): error setting [" + databaseTypeHolder.dataBaseType + "] property: "+property+
				" to: " + value, e);
		}finally{
			if(db != null){
				db.release();
			}
		}
		
	}

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Refusing clone keeps the per-database singletons from being copied.
        throw new CloneNotSupportedException();
    }

}
