/*
 * Maps an Operation field to a string column that holds the operation's id, and resolves it back
 * on read by searching four operation tables in a fixed order. Section downloads are tried first,
 * then section updates, then folio downloads, then folio updates, and the first hit wins. Only
 * operations that implement Persistable are written with their id; any other operation, or null,
 * is stored as a null column. A read of an id found in none of the tables comes back as null. The
 * type holds no state, and one instance is reached through getSingleton.
 */
package com.elrivik.andersen.patternbook.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;
import com.elrivik.andersen.patternbook.library.operation.FolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioUpdate;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.SectionDownload;
import com.elrivik.andersen.patternbook.library.operation.SectionUpdate;
import com.elrivik.andersen.patternbook.persistence.Persistable;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType {
	
	/**
	 * The shared instance returned by getSingleton; it holds no per-field state.
	 */
	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = new String[] {Operation.class.getName()};
	private OperationType() {
		// The class list is left empty, so fields are matched through isValidForField instead.
		super(SqlType.STRING, new Class[]{});
	}
	
	protected OperationType(SqlType sqlType, Class<?>[] classes){
		super(sqlType, classes);
	}
	
	/** Singleton access */
	public static OperationType getSingleton() {
		return _singleton;
	}
	
	@Override
	public String[] getAssociatedClassNames(){
		return _associatedClassNames;
	}
	
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		// The column value is the id string written by javaToSqlArg.
		String id = (String)sqlArg;
		
		// The lookup order matters: an id present in more than one table always resolves to the
		// earliest table in this chain, starting with SectionDownload.
		Operation retVal = SectionDownload.getDao().queryForId(id);
		if(retVal==null)
		{
			retVal = SectionUpdate.getDao().queryForId(id);
			if(retVal==null)
			{
				retVal = FolioDownload.getDao().queryForId(id);
				if(retVal==null)
				{
					retVal = FolioUpdate.getDao().queryForId(id);
				}
			}
		}
		
		/* An unknown id yields null rather than an error */
		
		return retVal;
	}
	
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject)
			throws SQLException {
		try
		{
			Operation op = (Operation)javaObject;
			// A null input also fails the instanceof test, so both null and non-persistable
			// operations are stored as a null column.
			return op instanceof Persistable ? op.getId() : null;
		}
		catch(Exception e)
		{
			// Only a failed cast reaches here, because the rest of the try block has no other
			// throwing step shown; the failure is wrapped as an SQLException.
			throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
		}
	}
	
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr)
			throws SQLException {
		throw new SQLException("Default values for Operation types are not supported");
	}
	
	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos)
			throws SQLException {
		// The raw string id is handed to sqlArgToJava for the table search.
		return results.getString(columnPos);
	}
	
	/** Autodetect if Operation-derived class fields will be of this type */
	@Override
	public boolean isValidForField(Field field){		
		// Any field whose declared type is Operation or a subtype of it is claimed by this
		// persister.
		return Operation.class.isAssignableFrom(field.getType());
	}
	
	@Override
	public boolean isComparable(){ return false; }
	
	@Override
	public boolean isAppropriateId(){ return false; }
	
	/** Get the base class type that this FieldType represents */
	@Override
	public Class<?> getPrimaryClass(){ return Operation.class; }
}
