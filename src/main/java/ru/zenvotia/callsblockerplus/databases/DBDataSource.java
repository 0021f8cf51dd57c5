/*
 * Wraps an open SQLiteDatabase and maps rows of the blacklistplus table to and from DBRecord
 * objects for a call-blocking list. Writes go through builder helpers that turn a DBRecord into
 * ContentValues. They fill either every column or one small group of fields, and the change is
 * then applied by row id or by number. Read methods open a Cursor, copy rows into DBRecord or
 * String lists, close the cursor in a finally block, and log and swallow query errors. Callers
 * therefore get an empty or partial list instead of an exception. The In and Out readers split
 * visible blacklist rows by their res3 direction, flag records whose number also appears in the
 * other direction, and place rows with an empty profile ahead of grouped ones.
 */
package ru.zenvotia.callsblockerplus.databases;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenvotia.callsblockerplus.models.DBRecord;
import ru.zenvotia.callsblockerplus.utils.Logger;

/**
 * Класс для работы с БД.
 * Методы добавлений и изменения записей в БД
 * 
 */
public class DBDataSource {
    
    /**
     * Every query, insert, update and delete in this class targets this single table, including
     * the raw SQL built in deleteLinkedRecords.
     */
    public static final String TABLE_NAME = "blacklistplus";
    /**
     * The visible-only readers compare this column with the text "true", while deleteLinkedRecords
     * compares it with a phone number.
     */
    public static final String COLUMN_ISVIS = "isVisible";
    
    // SQLiteDatabase - свойство для доступа к базе. При записи/изменении и удалении данных будем обращаться к этому объекту.
    private SQLiteDatabase database;

    // Массив, содержащий имена всех столбцов.
    public static final String[] ALL_COLUMN_KEYS = { "_id", "number","title_name", "mode", "reminder_date_time", "startsWith", "false", "schFrom", "schTill", "typeList", "autoCheck", "autoCall","autoSMS", "profile", "res1", "res2", "res3", "isVisible"};
    


    //формируем ContentValues из записи DBRecord   
    private ContentValues buildValues(DBRecord event) {
    	
		// A null record yields null values; every public caller checks for null itself before
		// reaching this helper.
		if (event == null)
		    return null;
	
		ContentValues values = new ContentValues();
		
		// _id is never put into the map, so insert lets SQLite assign the key and update can never
		// change it.
		values.put("number", event.getNumber());
		values.put("title_name", event.getName());
		values.put("mode", event.getMode());
		values.put("reminder_date_time", event.getDateTime());
		values.put("startsWith", event.getSrt());
		// getSch is stored under the column named "false", the same key that recordFromCursor and
		// buildSchValues use for this field.
		values.put("false", event.getSch());
		values.put("schFrom", event.getSchFrom());
		values.put("schTill", event.getSchTill());
		values.put("typeList", event.getTypeList());
		values.put("autoCheck", event.getAuto());
		values.put("autoCall", event.getAutoSmsCall());
		values.put("autoSMS", event.getAutoSmsSms());
		values.put("profile", event.getProfName());
		values.put("res1", event.getRes1());
		values.put("res2", event.getRes2());
		values.put("res3", event.getRes3());
		values.put("isVisible", event.getVis());
	
		
		return values;
    }
    
    //формируем ContentValues из записи DBRecord
    private ContentValues buildDisableValues(DBRecord event) {

    	if (event == null)
		    return null;

		ContentValues values = new ContentValues();
		// Only res1 is written, so updateDisable leaves every other column of the row as it was.
		values.put("res1", event.getRes1());
	
		
	
		return values;
    }
    
    //формируем ContentValues из записи DBRecord
    private ContentValues buildMethodCallValues(DBRecord event) {

    	if (event == null)
		    return null;

		ContentValues values = new ContentValues();
		// Only res2 is set; updateMethodCallBlock relies on this partial map to change nothing
		// else.
		values.put("res2", event.getRes2());

	
		return values;
    }
    
  //формируем ContentValues из записи DBRecord
    private ContentValues buildGrpNameValues(DBRecord event) {

    	if (event == null)
		    return null;

		ContentValues values = new ContentValues();
		// Only profile is set, so updateGrpName moves a row into another group without touching
		// its other fields.
		values.put("profile", event.getProfName());

	
		return values;
    }
    
    //формируем ContentValues из записи DBRecord
    private ContentValues buildNameValues(DBRecord event) {

    	if (event == null)
		    return null;

		ContentValues values = new ContentValues();
		// Only title_name is set; updateNameByNumber applies it to every row sharing a number.
		values.put("title_name", event.getName());

		return values;
    }
    
    //формируем ContentValues из записи DBRecord
    private ContentValues buildSchValues(DBRecord event) {

    	if (event == null)
		    return null;

		// The three schedule columns are written together, so updateSch always replaces the flag
		// and both bounds as one unit.
		ContentValues values = new ContentValues();
		values.put("false", event.getSch());
		values.put("schFrom", event.getSchFrom());
		values.put("schTill", event.getSchTill());

		return values;
    }
    
    //формируем из Cursor запись DBRecord
    private DBRecord recordFromCursor(Cursor cursor) {

    	if (cursor == null)
    		return null;

		// Reads the cursor's current row, so the caller must have positioned it first. The cursor
		// must also come from an allColumns() projection, because getColumnIndexOrThrow throws
		// IllegalArgumentException for any column that is absent.
		DBRecord event = new DBRecord();
		event.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		event.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
		event.setName(cursor.getString(cursor.getColumnIndexOrThrow("title_name")));
		event.setMode(cursor.getString(cursor.getColumnIndexOrThrow("mode")));
		event.setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("reminder_date_time")));
		event.setSrt(cursor.getString(cursor.getColumnIndexOrThrow("startsWith")));
		event.setSch(cursor.getString(cursor.getColumnIndexOrThrow("false")));
		event.setSchFrom(cursor.getString(cursor.getColumnIndexOrThrow("schFrom")));
		event.setSchTill(cursor.getString(cursor.getColumnIndexOrThrow("schTill")));
		event.setTypeList(cursor.getString(cursor.getColumnIndexOrThrow("typeList")));
		event.setAuto(cursor.getString(cursor.getColumnIndexOrThrow("autoCheck")));
		event.setAutoSmsCall(cursor.getString(cursor.getColumnIndexOrThrow("autoCall")));
		event.setAutoSmsSms(cursor.getString(cursor.getColumnIndexOrThrow("autoSMS")));
		event.setProfName(cursor.getString(cursor.getColumnIndexOrThrow("profile")));
		event.setRes1(cursor.getString(cursor.getColumnIndexOrThrow("res1")));
		event.setRes2(cursor.getString(cursor.getColumnIndexOrThrow("res2")));
		event.setRes3(cursor.getString(cursor.getColumnIndexOrThrow("res3")));
		event.setVis(cursor.getString(cursor.getColumnIndexOrThrow("isVisible")));
		
	
		return event;
    }
    
  //формируем из Cursor запись DBRecord
    private DBRecord recordFromCursorWithDirection(Cursor cursor, String direction) {

    	if (cursor == null)
    		return null;

		DBRecord event = new DBRecord();
		event.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		event.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
		event.setName(cursor.getString(cursor.getColumnIndexOrThrow("title_name")));
		event.setMode(cursor.getString(cursor.getColumnIndexOrThrow("mode")));
		event.setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("reminder_date_time")));
		event.setSrt(cursor.getString(cursor.getColumnIndexOrThrow("startsWith")));
		event.setSch(cursor.getString(cursor.getColumnIndexOrThrow("false")));
		event.setSchFrom(cursor.getString(cursor.getColumnIndexOrThrow("schFrom")));
		event.setSchTill(cursor.getString(cursor.getColumnIndexOrThrow("schTill")));
		event.setTypeList(cursor.getString(cursor.getColumnIndexOrThrow("typeList")));
		event.setAuto(cursor.getString(cursor.getColumnIndexOrThrow("autoCheck")));
		event.setAutoSmsCall(cursor.getString(cursor.getColumnIndexOrThrow("autoCall")));
		event.setAutoSmsSms(cursor.getString(cursor.getColumnIndexOrThrow("autoSMS")));
		event.setProfName(cursor.getString(cursor.getColumnIndexOrThrow("profile")));
		event.setRes1(cursor.getString(cursor.getColumnIndexOrThrow("res1")));
		event.setRes2(cursor.getString(cursor.getColumnIndexOrThrow("res2")));
		// res3 takes the direction the caller already read from this row's res3 column, so the
		// stored value is not read a second time.
		event.setRes3(direction);
		event.setVis(cursor.getString(cursor.getColumnIndexOrThrow("isVisible")));
		
	
		return event;
    }
    
  //возвращаем номер из записи Cursor
    private String readNumberOrNull(Cursor cursor) {

    	if (cursor == null)
    		return null;

		// Returns the number of the cursor's current row; the projection must include "number" or
		// getColumnIndexOrThrow throws.
		return cursor.getString(cursor.getColumnIndexOrThrow("number"));
    }
    
  //возвращаем номер из записи Cursor
    private String readNumber(Cursor cursor) {

    	if (cursor == null)
    		return null;

		// Same lookup as readNumberOrNull; the Out readers use this one to collect numbers from
		// rows that are not outgoing.
		return cursor.getString(cursor.getColumnIndexOrThrow("number"));
    }
    
    //возвращаем DBRecord из записи Cursor
    private DBRecord recordOutFromCursor(Cursor cursor, String direction) {

   	 if (cursor == null)
  		 return null;
   	 
   	 
   	 // Fills the same full record as recordFromCursorWithDirection; the Out readers call it only
   	 // for rows whose res3 equals out.
   	 DBRecord event = new DBRecord();
     event.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
     event.setNumber(cursor.getString(cursor.getColumnIndexOrThrow("number")));
     event.setName(cursor.getString(cursor.getColumnIndexOrThrow("title_name")));
     event.setMode(cursor.getString(cursor.getColumnIndexOrThrow("mode")));
     event.setDateTime(cursor.getString(cursor.getColumnIndexOrThrow("reminder_date_time")));
     event.setSrt(cursor.getString(cursor.getColumnIndexOrThrow("startsWith")));
     event.setSch(cursor.getString(cursor.getColumnIndexOrThrow("false")));
     event.setSchFrom(cursor.getString(cursor.getColumnIndexOrThrow("schFrom")));
     event.setSchTill(cursor.getString(cursor.getColumnIndexOrThrow("schTill")));
     event.setTypeList(cursor.getString(cursor.getColumnIndexOrThrow("typeList")));
     event.setAuto(cursor.getString(cursor.getColumnIndexOrThrow("autoCheck")));
     event.setAutoSmsCall(cursor.getString(cursor.getColumnIndexOrThrow("autoCall")));
     event.setAutoSmsSms(cursor.getString(cursor.getColumnIndexOrThrow("autoSMS")));
     event.setProfName(cursor.getString(cursor.getColumnIndexOrThrow("profile")));
     event.setRes1(cursor.getString(cursor.getColumnIndexOrThrow("res1")));
     event.setRes2(cursor.getString(cursor.getColumnIndexOrThrow("res2")));
     // The direction argument goes into res3; the visibility field is read from its own column
     // below.
     event.setRes3(direction);
     event.setVis(cursor.getString(cursor.getColumnIndexOrThrow("isVisible"))); 
   	 
   	 return event;
   	 
   }

    // Имена всех столбцов для передачи в качестве аргумента в метод query(...).
    private String[] allColumns() {
        // Returns a new array on each call, with the same names in the same order as
        // ALL_COLUMN_KEYS. recordFromCursor reads every name listed here, so a column dropped from
        // this list makes getColumnIndexOrThrow throw for all full-record reads.
        return new String[] { "_id", "number", "title_name", "mode", "reminder_date_time", "startsWith", "false", "schFrom", "schTill", "typeList", "autoCheck", "autoCall", "autoSMS", "profile", "res1", "res2", "res3", "isVisible"};
    }

    /**
     * The class only holds the database handle and never opens or closes it, so the owner must
     * keep it open for as long as this object is used.
     */
    DBDataSource(SQLiteDatabase database) {
        this.database = database;
    }
    
    //удаляем записи связанные с контактом
    private void  deleteLinkedRecords( DBRecord event) {

    	try {
    		// Runs inside the outer try, so any failure here, such as a null event, is logged by
    		// the outer catch instead of reaching delete.
    		Logger.d("DSR_2 entity.getId()=" + event.getId());
    		Cursor cursor = null;
    		try {
    		  // Looks up the record's own row by id to learn its number while that row still
    		  // exists; the id is passed as a bound argument.
    		  cursor = database.rawQuery("SELECT * FROM "+
                       TABLE_NAME+" WHERE _id = ? ",new String[] {String.valueOf(event.getId())});
    		    while (cursor.moveToNext()) {
				    String number = cursor.getString(cursor.getColumnIndexOrThrow("number"));
				    Logger.d("DSR_2 number="+number);
				    
				    // Deletes every row whose isVisible column equals that number; the count
				    // removed is only logged and does not affect the result of delete.
				    long result = database.delete(DBDataSource.TABLE_NAME, COLUMN_ISVIS + " = ?", new String[]{number});
			        Logger.d("DSR_2 result=" + result);
				}

         } catch (Exception e) {
               // Query and delete errors are logged here, and the finally block still closes the
               // cursor.
               Logger.e("ErrL:" + e.getLocalizedMessage());
         }  finally{
                if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                }
         }
    	} catch (Exception e) {
    		Logger.e("Err:" + e.getLocalizedMessage());
    	}
    	
    }

    //добавляем запись
    public boolean insert(DBRecord event) {

    	if (event == null)
    		return false;

		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, which is the
		// only case mapped to false.
		long insertId = database.insert(DBDataSource.TABLE_NAME, null, buildValues(event));
	
		
		if (insertId == -1) return false;
	
		return true;
    }

    //удаляем запись
    public boolean delete(DBRecord event) {

    	if (event == null)
    		return false;

    	// Must run before the main delete, because it finds the number by this record's id and
    	// would find nothing once the row is gone.
    	deleteLinkedRecords(event);
	
		// The id is concatenated straight into the WHERE clause. The call returns the number of
		// rows removed, so 0 means no row had that id.
		long result = database.delete(DBDataSource.TABLE_NAME, BaseColumns._ID + " = " + event.getId(), null);
		
		if (result == 0) return false;
	
		return true;
    }

    //обновляем запись
    public boolean update(DBRecord event) {

    	if (event == null)
    		return false;

		// Overwrites every column except _id with the record's values; the result is false only
		// when no row has this id.
		long result = database.update(DBDataSource.TABLE_NAME, buildValues(event), BaseColumns._ID + " = " + event.getId(), null);
	
		
		if (result == 0) return false;
	
		return true;
    }
    
    //Обновляем флаг для разрешения или запрета контакта
    public boolean updateDisable(DBRecord item) {

    	if (item == null)
    	    return false;

    	// Writes only res1, the flag that allows or blocks the contact; any id without a matching
    	// row gives false.
    	long result = database.update(DBDataSource.TABLE_NAME, buildDisableValues(item), BaseColumns._ID + " = " + item.getId(), null);
    	
    	
    	if (result == 0) return false;
    	
    	return true;
        }
    
    //Обновляем метод блокировки для номера
    public boolean updateMethodCallBlock(DBRecord item) {

    	if (item == null)
    	    return false;

    	// Writes only res2, the blocking method for this row, matched by id.
    	long result = database.update(DBDataSource.TABLE_NAME, buildMethodCallValues(item), BaseColumns._ID + " = " + item.getId(), null);
    	
    	
    	if (result == 0) return false;
    	
    	return true;
        }
    
  //Обновляем НАИМЕНОВАНИЕ группы для номера
    public boolean updateGrpName(DBRecord item) {

    	if (item == null)
    	    return false;

    	// Writes only profile, the group name, for the row with this id.
    	long result = database.update(DBDataSource.TABLE_NAME, buildGrpNameValues(item), BaseColumns._ID + " = " + item.getId(), null);
    	
    	
    	if (result == 0) return false;
    	
    	return true;
        }
    
  //Обновляем НАИМЕНОВАНИЕ контакта
    public boolean updateNameByNumber(DBRecord item, String number) {

    	if (item == null)
    	    return false;

    	// Matches by number, not by id, so the item's id is ignored and every row holding this
    	// number is renamed. The result is true when at least one row changed.
    	long result = database.update(DBDataSource.TABLE_NAME, buildNameValues(item), "number =?", new String[]{number});
    	
    	if (result == 0) return false;
    	
    	return true;
        }
    
  //Обновляем период блокировки
    public boolean updateSch(DBRecord item) {

    	if (item == null)
    	    return false;

    	// Replaces the schedule flag and its from and till bounds for the row with this id.
    	long result = database.update(DBDataSource.TABLE_NAME, buildSchValues(item), BaseColumns._ID + " = " + item.getId(), null);
    	
    	if (result == 0) return false;
    	
    	return true;
        }
        

   //проверяем, есть ли записи белого списка (true, если есть)
    public boolean hasWhiteListNumbers() {

		Cursor cursor = null;
		boolean hasNumbers = false;
		// Starts at -1, a value that stays when the cursor is null; the count check below treats
		// it like zero rows.
		int count = -1;
		try{
			
			// True when at least one row has typeList "w", and false when there are none or the
			// query fails.
			cursor = database.query(DBDataSource.TABLE_NAME, 
					new String[] {"typeList"}, 
					"typeList = ?",
		             new String[]{"w"},
		             null, 
		             null, 
		             null );

			// Hidden whitelist rows are counted too, because isVisible is not part of this filter.
			if (cursor != null)
				count = cursor.getCount();

	
		if(count > 0){
			hasNumbers = true;
		}else{
			hasNumbers = false;
		}
				
			
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		return hasNumbers;	
    }

   // Доступ ко всем записям.
    public List<DBRecord> read() {

		Cursor cursor = null;
	    List<DBRecord> values = new ArrayList<DBRecord>();
	    try {
	        // No selection is given, so every row is returned in cursor order: both list types,
	        // hidden and visible.
	        cursor = database.query(DBDataSource.TABLE_NAME, allColumns(), null, null, null, null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            while (!cursor.isAfterLast()) {
	                // The cursor was built from allColumns(), which recordFromCursor needs in
	                // order to find every column.
	                DBRecord value = recordFromCursor(cursor);
	                values.add(value);
	                cursor.moveToNext();
	            }
	        }
	    } catch (Exception e) {
		Logger.e("FFF_ err:" + e.getMessage());
		}finally{
			try {
	        	if (cursor != null && !cursor.isClosed()) {
	        		cursor.close();
	        	}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
	    }
	
	    return values;
    }
    
  //проверяем, можно ли добавить номер в список
    public int isAllowAddNumbers(String num, String typeList, String callDir) {

		Cursor cursor = null;
		int status = 0;
		List<String> numbers = new ArrayList<String>();
		List<String> typeLists = new ArrayList<String>();
		List<String> callDirs = new ArrayList<String>();
		try{
	
			// Loads number, typeList and res3 for every row into three parallel lists, so index i
			// in each list refers to the same row. A failed query leaves all three lists empty,
			// and the method then returns 0.
			cursor = database.query(DBDataSource.TABLE_NAME, 
					new String[] {"number", "typeList", "res3"}, 
					null, 
					null,
					null,
					null,
					null);
		
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					
					numbers.add(cursor.getString(cursor.getColumnIndexOrThrow("number")));
					typeLists.add(cursor.getString(cursor.getColumnIndexOrThrow("typeList")));
					callDirs.add(cursor.getString(cursor.getColumnIndexOrThrow("res3")));
	
					cursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		// contains uses case-sensitive equals, so num must match the stored text exactly; status 0
		// means the number is not stored anywhere.
		if(numbers.contains(num)== false){
			Logger.d("SDF_ not number contains");
			status = 0; //можно добавить, нет в списке такого номера.
		}else{
			// typeList must not be null here. For a "b" request only stored b rows with this
			// number count: -1 when one already has callDir, 0 when all have other directions, and
			// 2 when the number exists only in non-b rows. Example: with (123,b,in) stored, a
			// request (123,b,out) gives 0 and a request (123,b,in) gives -1.
			if(typeList.equalsIgnoreCase("b")){
				//проверим есть ли в списке такие же контакты определенного типа = входящий/исходящий, все остальные пропустим.
				List<String> blacklistCallDirs = new ArrayList<String>();
				for(int i = 0; i < numbers.size(); i++){
					if(numbers.get(i).equalsIgnoreCase(num) && typeLists.get(i).equalsIgnoreCase("b")){
						blacklistCallDirs.add(callDirs.get(i));
					}
				}
				if (blacklistCallDirs.size() > 0){
						if(blacklistCallDirs.contains(callDir) == false){
							//номер есть в черном списке, но с другим направлением вызова
							status = 0;
						}else{
							status = -1;
						}
				}else{
					status = 2; //добавляем контакт так как такового нет в черном списке БВ
				}
			}else{
				// For any other list type, only the first stored row with this number is checked:
				// 1 when that row is a b row, -1 otherwise. Example: rows (123,w) then (123,b)
				// give -1, because indexOf picks the w row at index 0.
				int ind = numbers.indexOf(num);
				if(typeLists.get(ind).equalsIgnoreCase("b")){
					status = 1;
				}else{
					status = -1;
				}
				
			}
			
		}
		
		return status;
    }
    
   //имя контакта по номеру
    public String getNameByNumber(String number) {

		Cursor cursor = null;
		// The empty string is returned when no row has this number or the query fails.
		String name = "";
		try{
			
			cursor = database.query(DBDataSource.TABLE_NAME, 
					new String[] {"number", "title_name"}, 
					"number =?",
		             new String[]{number},
		             null, 
		             null, 
		             null );

			if (cursor != null && cursor.moveToFirst()) {
	            // When several rows share the number, each one overwrites name, so the title of
	            // the last row in cursor order wins.
	            while (!cursor.isAfterLast()) {
				name = cursor.getString(cursor.getColumnIndexOrThrow("title_name"));
				cursor.moveToNext();
	            }
	        }
			
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		return name;
    }
    
  //Доступ ко всем записям. Возвращаем только строковые значения.
    public List<String> readAllNames() {

		Cursor cursor = null;
		List<String> values = new ArrayList<String>();
		try{
	
			// Reads title_name from every row of both lists, hidden or visible; duplicates and
			// null titles are kept as they are.
			cursor = database.query(DBDataSource.TABLE_NAME, 
					new String[] {"title_name"}, 
					null, 
					null,
					null,
					null,
					null);
	
	
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String value = cursor.getString(cursor.getColumnIndexOrThrow("title_name"));
				values.add(value);
				cursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	
		return values;
	}
    
        //Доступ ко всем записям по конкретному номеру id.
    public List<DBRecord> readByCertainId(long idNumber) {

		Cursor cursor = null;
		List<DBRecord> values = new ArrayList<DBRecord>();
		try{
	
			// The id is inlined in quotes, so idNumber 5 gives _id = "5". An id with no matching
			// row returns an empty list.
			cursor = database.query(DBDataSource.TABLE_NAME, 
					allColumns(), 
					"_id = \"" + idNumber+"\"",
					null,
					null,
					null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					DBRecord value = recordFromCursor(cursor);
					values.add(value);
					cursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	
		return values;
	}
    
  //Доступ ко всем записям по конкретной группе.
    public List<DBRecord> readByGrpName(String idName) {

		Cursor cursor = null;
		List<DBRecord> values = new ArrayList<DBRecord>();
		try{
	
			// The group name is a bound argument and must match exactly; rows of either list and
			// any visibility are returned.
			cursor = database.query(DBDataSource.TABLE_NAME, 
					allColumns(),
					"profile = ?",
					new String[]{idName},
					null,
					null,
					null);
	
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				DBRecord value = recordFromCursor(cursor);
				values.add(value);
				cursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	
		return values;
	}

   // Доступ ко всем записям. Возвращаем только строковые значения (только номер).
    public List<String> readAllNumbers() {

		Cursor cursor = null;
		List<String> values = new ArrayList<String>();
		try{

			// Returns every stored number in cursor order, keeping duplicates, for example a
			// number held in both lists.
			cursor = database.query(DBDataSource.TABLE_NAME, 
					new String[] {"number"}, 
					null, 
					null,
					null,
					null,
					null);
	
		
		if (cursor != null && cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String value = cursor.getString(cursor.getColumnIndexOrThrow("number"));
				values.add(value);
				cursor.moveToNext();
				}
			}
		}catch (Exception e) {
			Logger.e(e.getMessage());
		}finally{
			try {
				if (cursor != null && !cursor.isClosed()) {
				cursor.close();
				}
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	
		return values;
    }
    
    //сортировка по имени
    public List<DBRecord> readSortedByName() {

    	Cursor cursor = null;
        List<DBRecord> values = new ArrayList<DBRecord>();
        try {
            // Reads every row regardless of typeList and isVisible; the sort happens after the
            // cursor is closed.
            cursor = database.query(DBDataSource.TABLE_NAME,
                                allColumns(), 
                                null, 
                                null, 
                                null, 
                                null,
                                null);
            
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                	
                    DBRecord value = recordFromCursor(cursor);
                    values.add(value);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        	
        Logger.e(e.getMessage());
        }finally{
        	try {
            	if (cursor != null && !cursor.isClosed()) {
            		cursor.close();
            	}
        	} catch (Exception e) {
        		Logger.e(e.getMessage());
        	}
            
        }

	    Collections.sort(values, new Comparator<DBRecord>() {
	        @Override
	        public int compare(DBRecord object1, DBRecord object2) {
	        	
	        	
	            // object2 is compared with object1, so names come Z to A ignoring case; "anna" and
	            // "Bob" sort as Bob, anna. A null name throws here, outside the try.
	            return object2.getName().compareToIgnoreCase(object1.getName());
			    
	        }
	    });

		return values;
    }
    
    //сортировка по контактам белого списка
    public List<DBRecord> readSortedByNameWL() {

    	Cursor cursor = null;
        List<DBRecord> values = new ArrayList<DBRecord>();
        try {
            // Only rows with typeList "w" and isVisible "true" are read, so hidden whitelist
            // entries are left out.
            cursor = database.query(DBDataSource.TABLE_NAME,
                                allColumns(), 
                                "typeList = ? AND "+COLUMN_ISVIS +"=?", 
                                new String[]{"w", "true"}, 
                                null, 
                                null,
                                null);
            
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                	
                    DBRecord value = recordFromCursor(cursor);
                    values.add(value);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        Logger.e(e.getMessage());
        }finally{
        	try {
            	if (cursor != null && !cursor.isClosed()) {
            		cursor.close();
            	}
        	} catch (Exception e) {
        		Logger.e(e.getMessage());
        	}
            
        }

	    Collections.sort(values, new Comparator<DBRecord>() {
	        @Override
	        public int compare(DBRecord object1, DBRecord object2) {
	        	
	        	
	            // Same descending, case-insensitive rule as readSortedByName: object2's name is
	            // compared with object1's.
	            return object2.getName().compareToIgnoreCase(object1.getName());
			    
	        }
	    });

		return values;
    }
    
    //читаем контакты белого списка
    public List<DBRecord> readWL() {

    	Cursor cursor = null;
        List<DBRecord> values = new ArrayList<DBRecord>();
        try {
            // Uses the same visible-whitelist filter as readSortedByNameWL but returns the rows in
            // cursor order without sorting.
            cursor = database.query(DBDataSource.TABLE_NAME,
                                allColumns(), 
                                "typeList = ? AND "+COLUMN_ISVIS +"=?", 
                                new String[]{"w", "true"}, 
                                null, 
                                null,
                                null);
            
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                	
                    DBRecord value = recordFromCursor(cursor);
                    values.add(value);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        Logger.e(e.getMessage());
        }finally{
        	try {
            	if (cursor != null && !cursor.isClosed()) {
            		cursor.close();
            	}
        	} catch (Exception e) {
        		Logger.e(e.getMessage());
        	}
            
        }
		return values;
    }
    
  //читаем все записи с указанием группы
    public List<DBRecord> readWithGroupsIn() {

    	Logger.d("FFF_ readWithGroupsIn");

    	ArrayList<String> numberList = new ArrayList<String>();
		List<DBRecord> values = new ArrayList<DBRecord>();
		Cursor cursor = null;
		try {
			// Only visible blacklist rows are read; hidden rows and whitelist rows never reach
			// either list.
			cursor = database.query(DBDataSource.TABLE_NAME, 
									allColumns(), 
									"typeList = ? AND "+COLUMN_ISVIS+"=?",
									new String[]{"b", "true"}, 
									null, 
									null, 
									null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					 
					String direction = cursor.getString(cursor.getColumnIndexOrThrow("res3"));
					// A null res3 throws here, and the catch logs it, keeping only the rows read
					// before that point. Rows marked out only contribute their number; every other
					// direction becomes a returned record.
					if(direction.equalsIgnoreCase("out")){
						numberList.add(readNumberOrNull(cursor));
					}else{
						DBRecord value = recordFromCursorWithDirection(cursor, direction);
						values.add(value);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		Logger.e("FFF_ err:" + e.getMessage());
		}finally{
			try {
				 if (cursor != null && !cursor.isClosed()) {
				    cursor.close();
				 }
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		// A record is flagged when its number also has an out row. Example: 555 stored once as in
		// and once as out gives one in record with match true, while the out row itself is not
		// returned.
		for(int i = 0; i < values.size(); i++){
			DBRecord record = values.get(i);
			if(numberList.contains(record.getNumber()) == true){
				record.setMatch(true);
			}else{
				record.setMatch(false);
			}
		}
		
		List<DBRecord> grouped = new ArrayList<DBRecord>();
		List<DBRecord> ungrouped = new ArrayList<DBRecord>();
		for(int i = 0; i < values.size(); i++){
			// An empty profile means the record is ungrouped; a null profile would make
			// equalsIgnoreCase throw, since this loop is outside the try.
			if(values.get(i).getProfName().equalsIgnoreCase("")){
				ungrouped.add(values.get(i));
			}else{
				grouped.add(values.get(i));
			}
			
		}
	   
	    // Grouped records are appended after the ungrouped ones. Both parts keep cursor order
	    // here, and the ungrouped list itself is returned.
	    ungrouped.addAll(grouped);

		return ungrouped;
    }
    
  //читаем все записи с указанием группы
    public List<DBRecord> readSortedByNameIn() {

    	Logger.d("FFF_ readSortedByNameIn");

    	ArrayList<String> numberList = new ArrayList<String>();
		List<DBRecord> values = new ArrayList<DBRecord>();
		Cursor cursor = null;
		try {
			// Same filter and direction split as readWithGroupsIn; this method differs only in
			// sorting the two parts before joining them.
			cursor = database.query(DBDataSource.TABLE_NAME, 
									allColumns(), 
									"typeList = ? AND "+COLUMN_ISVIS+" = ?",
									new String[]{"b","true"}, 
									null, 
									null, 
									null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					 
					String direction = cursor.getString(cursor.getColumnIndexOrThrow("res3"));
					Logger.d("FDS_ direction=" +direction);
					// out rows only feed numberList; any other res3 value becomes a record
					// carrying that direction in res3.
					if(direction.equalsIgnoreCase("out")){
						numberList.add(readNumberOrNull(cursor));
					}else{
						DBRecord value = recordFromCursorWithDirection(cursor, direction);
						values.add(value);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		Logger.e("FFF_ err:" + e.getMessage());
		}finally{
			try {
				 if (cursor != null && !cursor.isClosed()) {
				    cursor.close();
				 }
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		for(int i = 0; i < values.size(); i++){
			DBRecord record = values.get(i);
			// Match is true when the same number is also stored as an outgoing blacklist row.
			if(numberList.contains(record.getNumber()) == true){
				record.setMatch(true);
				Logger.d("FDS_ number match= true");
			}else{
				record.setMatch(false);
			}
		}
		
		List<DBRecord> grouped = new ArrayList<DBRecord>();
		List<DBRecord> ungrouped = new ArrayList<DBRecord>();
		for(int i = 0; i < values.size(); i++){
			if(values.get(i).getProfName().equalsIgnoreCase("")){
				ungrouped.add(values.get(i));
			}else{
				grouped.add(values.get(i));
			}
			
		}
		
	    // Grouped records are ordered by profile name from Z to A ignoring case, because object2
	    // is compared with object1.
	    Collections.sort(grouped, new Comparator<DBRecord>() {
	        @Override
	        public int compare(DBRecord object1, DBRecord object2) {
	        	
	        	
	            return object2.getProfName().compareToIgnoreCase(object1.getProfName());
			    
	        }
	    });
	    
	    // Ungrouped records are ordered by contact name from Z to A ignoring case, using the same
	    // reversed comparison.
	    Collections.sort(ungrouped, new Comparator<DBRecord>() {
	        @Override
	        public int compare(DBRecord object1, DBRecord object2) {
	        	
	        	
	            return object2.getName().compareToIgnoreCase(object1.getName());
			    
	        }
	    });
	   
	    // The result lists all ungrouped records first, then the grouped ones, each part already
	    // sorted.
	    ungrouped.addAll(grouped);

		return ungrouped;
    }
    
    
  //читаем все записи с указанием группы
    public List<DBRecord> readWithGroupsOut() {

    	ArrayList<String> numberList = new ArrayList<String>();
		List<DBRecord> values = new ArrayList<DBRecord>();
		Cursor cursor = null;
		try {
			// Mirrors readWithGroupsIn with the roles swapped: out rows become records, and rows
			// with any other direction only supply numbers.
			cursor = database.query(DBDataSource.TABLE_NAME, 
									allColumns(), 
									"typeList = ? AND "+COLUMN_ISVIS+"=?",
									new String[]{"b", "true"}, 
									null, 
									null, 
									null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					 
					String direction = cursor.getString(cursor.getColumnIndexOrThrow("res3"));
					Logger.d("FDS_ direction=" +direction);
					// A null res3 throws here and is logged by the catch; records read before that
					// row are kept.
					if(direction.equalsIgnoreCase("out")){
						DBRecord value= recordOutFromCursor(cursor, direction);
						values.add(value);
					}else{
						numberList.add(readNumber(cursor));
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		Logger.e(e.getMessage());
		}finally{
			try {
				 if (cursor != null && !cursor.isClosed()) {
				    cursor.close();
				 }
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		for(int i = 0; i < values.size(); i++){
			DBRecord record = values.get(i);
			// Match is true when the number is also stored with a direction other than out, as in
			// 555 saved both as in and as out.
			if(numberList.contains(record.getNumber()) == true){
				record.setMatch(true);
				Logger.d("FDS_ number match= true");
			}else{
				record.setMatch(false);
				Logger.d("FDS_ number match= false");
			}
			Logger.d("FDS_ number getMatch=" + record.getMatch());
		}
		
		List<DBRecord> grouped = new ArrayList<DBRecord>();
		List<DBRecord> ungrouped = new ArrayList<DBRecord>();
		for(int i = 0; i < values.size(); i++){
			if(values.get(i).getProfName().equalsIgnoreCase("")){
				ungrouped.add(values.get(i));
			}else{
				grouped.add(values.get(i));
			}
			
		}
	   
	    // No sorting here: ungrouped records come first, then grouped ones, each in cursor order.
	    ungrouped.addAll(grouped);

		return ungrouped;
    }
    
    //сортировка исходящих записей черного списка
    public List<DBRecord> readSortedByNameOut() {

    	
		List<DBRecord> values = new ArrayList<DBRecord>();
		ArrayList<String> numberList = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// Same out-side split and match marking as readWithGroupsOut, followed by sorting both
			// parts.
			cursor = database.query(	DBDataSource.TABLE_NAME, 
									allColumns(), 
									"typeList = ? AND "+COLUMN_ISVIS+"=?",
									new String[]{"b", "true"}, 
									null, 
									null, 
									null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					 
					String direction = cursor.getString(cursor.getColumnIndexOrThrow("res3"));
					Logger.d("FDS_ direction=" +direction);
					if(direction.equalsIgnoreCase("out")){
						DBRecord value = recordOutFromCursor(cursor, direction);
						values.add(value);
					}else{
						numberList.add(readNumber(cursor));
					}
					
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		Logger.e(e.getMessage());
		}finally{
			try {
				 if (cursor != null && !cursor.isClosed()) {
				    cursor.close();
				 }
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
		
		for(int i = 0; i < values.size(); i++){
			DBRecord record = values.get(i);
			if(numberList.contains(record.getNumber()) == true){
				record.setMatch(true);
				Logger.d("FDS_ number match= true");
			}else{
				record.setMatch(false);
			}
		}
		
		List<DBRecord> grouped = new ArrayList<DBRecord>();
		List<DBRecord> ungrouped = new ArrayList<DBRecord>();
		for(int i = 0; i < values.size(); i++){
			if(values.get(i).getProfName().equalsIgnoreCase("")){
				ungrouped.add(values.get(i));
			}else{
				grouped.add(values.get(i));
			}
			
		}
		
	    // A raw Comparator is used here. Its compare(Object, Object) casts each argument to
	    // DBRecord and delegates to the typed overload, which orders groups by profile from Z to A
	    // ignoring case.
	    Collections.sort(grouped, new Comparator() {
	        
	        public int compare(DBRecord object1, DBRecord object2) {
	            return object2.getProfName().compareToIgnoreCase(object1.getProfName());
	        }

			@Override
			public int compare(Object lhs, Object rhs) {
				return compare((DBRecord)lhs, (DBRecord)rhs);
			}
	    });
	    
	    // Uses the same raw-comparator delegation, ordering ungrouped records by contact name from
	    // Z to A ignoring case.
	    Collections.sort(ungrouped, new Comparator() {
	        public int compare(DBRecord object1, DBRecord object2) {
	            return object2.getName().compareToIgnoreCase(object1.getName());
	        }

			@Override
			public int compare(Object lhs, Object rhs) {
				return compare((DBRecord)lhs, (DBRecord)rhs);
			}
	    });
	   
	    // Sorted ungrouped records are returned first, followed by the sorted grouped ones.
	    ungrouped.addAll(grouped);

		return ungrouped;
    }
    

}
