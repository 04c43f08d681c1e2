/*
 * Registers two backup helpers with the Android backup framework, one for the app's default
 * shared-preferences file and one for the priceeye.db database file. Every backup and restore pass
 * runs while holding PriceEyeDatabase.lock, so code that also synchronizes on that lock cannot run
 * while the database file is being copied.
 */
package net.lantalix.priceeye.lib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import net.lantalix.priceeye.providers.PriceEyeDatabase;

public class PriceEyeBackupAgent extends BackupAgentHelper {
	protected final String prefHelperKey = "pref_helper_key";
	protected final String dbHelperKey = "db_helper_key";
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException{
		synchronized(PriceEyeDatabase.lock){
			super.onBackup(oldState, data, newState);
		}
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Default shared preferences are stored in a file named after the package with the suffix
		// "_preferences", so this name picks up that file.
		String prefFile = this.getPackageName() + "_preferences";
		BackupHelper prefHelper = new SharedPreferencesBackupHelper(this, prefFile);
		addHelper(prefHelperKey, prefHelper);
		
		// FileBackupHelper resolves paths against the app's files directory, so "../databases"
		// reaches the sibling databases directory where the SQLite file lives.
		BackupHelper dbHelper = new FileBackupHelper(this, "../databases/priceeye.db");
		addHelper(dbHelperKey, dbHelper);
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException{
		synchronized(PriceEyeDatabase.lock){
			super.onRestore(data, appVersionCode, newState);
		}
	}
}
