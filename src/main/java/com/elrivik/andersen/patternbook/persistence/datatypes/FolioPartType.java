/*
 * Stores a FolioPart field as a single string column holding the part's local storage id, and
 * rebuilds the object on read by looking that id up in the Article table first and then in the
 * OtherFolioPart table. Writing and reading are therefore asymmetric: a write only needs the
 * object's id, but a read needs both DAOs to be reachable and throws if neither table has the row.
 * The type is a stateless shared instance reached through getSingleton.
 */
package com.elrivik.andersen.patternbook.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType {
	
	/**
	 * The single shared instance handed out by getSingleton; the class holds no per-field state,
	 * so one instance can serve every FolioPart column.
	 */
	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = new String[] {"com.elrivik.andersen.patternbook.model.FolioPart"};
	private FolioPartType() {
		// No classes are registered here, so a field is matched through isValidForField and
		// getAssociatedClassNames instead.
		super(SqlType.STRING, new Class[]{});
	}
	
	protected FolioPartType(SqlType sqlType, Class<?>[] classes){
		super(sqlType, classes);
	}
	
	/** Singleton access */
	public static FolioPartType getSingleton() {
		return _singleton;
	}
	
	@Override
	public String[] getAssociatedClassNames(){
		return _associatedClassNames;
	}
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// The column holds the id that javaToSqlArg wrote, so the raw value is always a string.
		String id = (String)sqlArg;
		
		// Article rows are tried before OtherFolioPart rows, so an id present in both tables
		// resolves to the Article.
		FolioPart retVal = Article.getDao().queryForId(id);
		if(retVal==null)
		{
			retVal = OtherFolioPart.getDao().queryForId(id);
			if(retVal==null)
			{
				// A dangling id is treated as an error here, unlike a null column value, which
				// javaToSqlArg produces for a null part.
				throw new SQLException("Could not find FolioPart for id: " + id);
			}
		}
		
		return retVal;
	}
	
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject)
			throws SQLException {
		try
		{
			// A value of any other type fails this cast, and the catch wraps the failure as an
			// SQLException.
			FolioPart fp = (FolioPart)javaObject;
			return fp==null ? null : fp.getLocalStorageId();
		}
		catch(Exception e)
		{
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
		}
	}
	
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr)
			throws SQLException {
		throw new SQLException("Default values for FolioPart types are not supported");
	}
	
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
			throws SQLException {
		// Passes the raw string id on to sqlArgToJava, which does the actual lookup.
		return results.getString(columnPos);
	}
	
	/** Autodetect if FolioPart-derived class fields will be of this type */
	@Override
	public boolean isValidForField(Field field){		
		// Matches FolioPart itself and any subclass, such as Article or OtherFolioPart.
		return FolioPart.class.isAssignableFrom(field.getType());
	}
	
	@Override
	public boolean isComparable(){ return true; }
	
	@Override
	public boolean isAppropriateId(){ return false; }
	
	/** Get the base class type that this FieldType represents */
	@Override
	public Class<?> getPrimaryClass(){ return FolioPart.class; }
}
