/*
 * Caches objects both in memory, through soft references, and on disk under the app cache
 * directory. Each entry gets one value file and one serialized key file, both placed in a
 * subdirectory picked by id modulo 10. Keys sit in two ordered lists: a recent one for keys put
 * once and a frequent one for keys used again. Adding a key to either list evicts value files from
 * a list tail once the two lists' counted sizes together pass 1 MiB. The constructor rebuilds the
 * map from key files and the lists from their saved files, and save() must be called for list
 * order and sizes to survive a restart.
 */
package com.elvivia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elvivia.sparchef.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * multithreaded cache
 * mit Speicher- und Festplattenpufferung
 * und Groessenadaption
 */

public class Cache
{
    // Timeout values: not kept persistently / kept persistently.
    public static final long NONPERSISTENT = 0;
    /**
     * Any timeout other than these two constants is an absolute deadline in epoch milliseconds,
     * compared with System.currentTimeMillis() in get.
     */
    public static final long PERSISTENT = -1;

    /**
     * These paths are resolved once when the class loads, so Application.mainapp must already be
     * set by then or class initialization fails.
     */
    private static final String KEYDIR = Application.mainapp.getCacheDir().getAbsolutePath() + "/key";
    private static final String VALUEDIR = Application.mainapp.getCacheDir().getAbsolutePath() + "/value";
    private static final String LISTDIR = Application.mainapp.getCacheDir().getAbsolutePath() + "/list";

    /**
     * The type picks how writeObjectToFile stores a value and how getValue reloads it: serialized
     * objects use object streams and images use PNG and BitmapFactory; for VALUE_RAW neither
     * method writes or reads any content.
     */
    public static final int VALUE_SERIALIZED = 0;
    public static final int VALUE_IMAGE = 1;
    public static final int VALUE_RAW = 2;

	/**
	 * Interface, das die Cache-Keys benutzen.
	 *
	 */
	public static interface ICacheKey
	{
		/**
		 * Keys are written with object streams into the list files and are found through the
		 * HashMap and LinkedList.contains, so implementations need to be Serializable and define
		 * equals and hashCode consistently; the copies read back after a restart are separate
		 * instances.
		 */
		public int getValueType();
	}
    
    /**
     * Holds keys read or rewritten after entering the cache, newest first; recentList holds keys
     * put once and not touched since.
     */
    private final KeyList frequentList;
    private final KeyList recentList;
    private static final int FREQUENT = 0;
    private static final int RECENT = 1;
    /**
     * An entry survives the eviction of its file and leaves the map only when trimmed from a list
     * tail or when writeKey fails.
     */
    private HashMap<Object, Value> contents = null;
    /**
     * The next id to hand out; Value constructors raise it past every id read from disk, so new
     * entries never reuse a loaded id's files.
     */
    private volatile long valueCounter;
    /**
     * Eviction starts when the two lists' counted sizes sum to more than MAXDISKSIZE, and a list
     * under MINDISKSIZE is spared, so the list being added to evicts from its own tail.
     */
    private static final long MINDISKSIZE = 512 * 1024;
    private static final long MAXDISKSIZE = 1024 * 1024;

    public Cache()
    {
        this.contents = new HashMap<Object, Value>(20);
        this.valueCounter = 0;
        
        // The ten subdirectories, 0 to 9, match the id % 10 used in every key and value path; for
        // example, id 23 goes to subdirectory 3.
        for(int i = 0; i < 10; i++)
        {
            File dir = new File(Cache.KEYDIR + "/" + i);
            if(!dir.exists())
            {
                boolean success = dir.mkdirs();
                if(!success && LogLevel.isLoggable(Log.WARN))
                	Log.w("SparChef", "Cache - keydir creation failed: " + dir);
            }
            dir = new File(Cache.VALUEDIR + "/" + i);
            if(!dir.exists())
            {
                boolean success = dir.mkdirs();
                if(!success && LogLevel.isLoggable(Log.WARN))
                	Log.w("SparChef", "Cache - valuedir creation failed: " + dir);
            }
        }

        File file = new File(Cache.LISTDIR);
        if(!file.exists())
        	file.mkdirs();
        // Both lists must exist before either init() runs, because init() links each list to the
        // other through these fields.
        this.frequentList = new KeyList(Cache.FREQUENT);
        this.recentList = new KeyList(Cache.RECENT);
        this.frequentList.init();
        this.recentList.init();

        // Restores one map entry per readable key file; values are not loaded, and fileSize starts
        // at 0.
        this.readDir(new File(Cache.KEYDIR));
    }

    /**
     * Stores or replaces the value, writes its file at once and persists the key. A new key enters
     * the front of recentList, a key found in either list moves to the front of frequentList, and
     * a known key in neither list goes to the front of recentList.
     */
    public synchronized void put(ICacheKey key, Object object, long timeout)
    {
        if(this.contents.containsKey(key))
        {
            Value value = this.contents.get(key);
            // A persistent entry loses its protection only when the caller passes NONPERSISTENT;
            // on a non-persistent entry any passed timeout replaces the old one.
            if(value.timeout == Cache.PERSISTENT)
            {
                if(timeout == Cache.NONPERSISTENT)
                	value.timeout = Cache.NONPERSISTENT;
            } else
            {
            	value.timeout = timeout;
            }
            // The old file must go first, because write() only writes when fileSize is 0. The list
            // that counts the old size counts the new one instead, as its remove() takes that.
            long oldFileSize = value.fileSize;
            value.delFile();
            value.setValue(object);
            value.write();
            // Example: an old file of 40 KiB replaced by 60 KiB in recentList grows
            // recentList.diskSize by 20 KiB. Then remove() below subtracts the full 60 KiB, and
            // frequentList.addFirst adds it back.
            KeyList holder = this.recentList.list.contains(key) ? this.recentList
                    : this.frequentList.list.contains(key) ? this.frequentList : null;
            if(holder != null)
            	holder.diskSize += value.fileSize - oldFileSize;
            if(this.recentList.list.contains(key))
            {
            	this.recentList.remove(key);
            	this.frequentList.addFirst(key);
            } else if(this.frequentList.list.contains(key))
            {
            	this.frequentList.remove(key);
            	this.frequentList.addFirst(key);
            } else
            {
            	this.recentList.addFirst(key);
            }
        } else
        {
            // A null id draws a fresh id from valueCounter, and a zero timestamp becomes the
            // current time.
            Value value = new Value(object, key.getValueType(), null, timeout, 0);
            this.contents.put(key, value);
            value.write();
            this.recentList.addFirst(key);
        }
        // If the key file cannot be written, writeKey drops the entry from the map and deletes its
        // value file.
        this.writeKey(key);
    }

	/**
	 * Returns the value only when the entry exists, is persistent or has a deadline still ahead,
	 * and has a timestamp strictly later than newerThan; otherwise it returns null. Any existing
	 * entry is promoted in the lists first, even when null is then returned.
	 */
	public synchronized Object get(ICacheKey key, long newerThan, long timeout)
	{
		Object ret = null;
		
		if (this.contents.containsKey(key))
		{
			if (this.recentList.list.contains(key))
			{
				this.recentList.remove(key);
				this.frequentList.addFirst(key);
			}
			else if (this.frequentList.list.contains(key))
			{
				// This is an identity check: the key already at the front stays put, and an equal
				// but distinct instance is removed and re-added, with the same result.
				if (this.frequentList.list.getFirst() != key)
				{
					this.frequentList.remove(key);
					this.frequentList.addFirst(key);
				}
			}
			else
			{
				// A key that is in the map but in no list, such as one made by setTimeout or
				// restored without a saved list, goes straight to frequentList.
				this.frequentList.addFirst(key);
			}
			
			Value value = this.contents.get(key);
			
			// A persistent entry is downgraded only by NONPERSISTENT, and a non-persistent one is
			// upgraded only by PERSISTENT; unlike in put, a deadline passed here leaves the stored
			// timeout as it is. Each change is written to the key file at once.
			if (value.timeout == Cache.PERSISTENT)
			{
				if (timeout == Cache.NONPERSISTENT)
				{
					value.timeout = Cache.NONPERSISTENT;
					this.writeKey(key);
				}
			}
			else if (timeout == Cache.PERSISTENT)
			{
				value.timeout = Cache.PERSISTENT;
				this.writeKey(key);
			}
			// An expired entry loses its value file and null is returned, while its map entry and
			// list place remain.
			if (value.timeout != Cache.PERSISTENT && value.timeout <= System.currentTimeMillis())
                value.delFile();
            else 
            {
				if (value.timestamp > newerThan)
				{
					ret = value.getValue();
				}
            }
		}
		
		return ret;
	}

    /**
     * For an unknown key, a placeholder entry with no value and a fresh id is created, so a
     * timeout can be stored before any put; the placeholder joins neither list.
     */
    public synchronized void setTimeout(ICacheKey key, long timeout)
    {
        if(this.contents.get(key) == null)
        {
            this.contents.put(key, new Value(null, key.getValueType(), null, timeout, 0));
        } else
        {
        	this.contents.get(key).timeout = timeout;
        }
        this.writeKey(key);
    }

    /**
     * Deletes both lists' files, the value files and every key file, and drops the in-memory
     * values; the map entries and the in-memory lists are kept.
     */
    public synchronized void clear()
    {
    	File fileList = new File(Cache.LISTDIR, "0.list");
        fileList.delete();
        fileList = new File(Cache.LISTDIR, "1.list");
        fileList.delete();
        fileList = new File(Cache.LISTDIR, "0.disk");
        fileList.delete();
        fileList = new File(Cache.LISTDIR, "1.disk");
        fileList.delete();
        
        // Sicher Kopie machen um Cuncurrency zu vermeiden
        ArrayList<Value> values = new ArrayList<Value>(this.contents.values());
        for (Value value : values)
        {
        	if (value.fileSize != 0)
        	{
        		value.delFile();
        	}
        	value.setValue(null);
        }

        // Sicher Kopie machen um Cuncurrency zu vermeiden
        HashSet<Object> set = new HashSet<Object>(this.contents.keySet());
        
        for (Object key : set)
        	this.deleteKey(key);
    }

    /**
     * Writes only list order and counters, since values and keys already reach disk in put, get
     * and setTimeout.
     */
    public synchronized void save()
    {
    	this.recentList.save();
    	this.frequentList.save();
    }

    /**
     * A per-key record: a soft reference that memory pressure may clear, the file copy behind it,
     * and the id that names both the value file and the key file.
     */
    @SuppressWarnings("serial")
    private class Value
    {
        private SoftReference<Object> value;
        private final int type;
        private final long id;
        /**
         * Creation time in epoch milliseconds, compared with newerThan in get; it is kept through
         * the key file, and put on an existing key does not change it.
         */
        private long timestamp;
        private final String fileName;
        private final File file;
        /**
         * Bytes of the value file as counted in the lists; 0 means no counted file, and write()
         * only writes while this is 0.
         */
        private long fileSize = 0;
        private long timeout = Cache.NONPERSISTENT;

        private Value(Object object, int type, Long id, long timeout, long timestamp)
        {
            if(object != null)
            {
                this.value = new SoftReference<Object>(object);
            }

            this.type = type;
            if(timestamp == 0)
            {
            	timestamp = System.currentTimeMillis();
            }
            this.timestamp = timestamp;
            this.timeout = timeout;

            if(id == null)
            {
                // Take the next free id
                long count = Cache.this.valueCounter;
                Cache.this.valueCounter = count + 1;
                this.id = count;
            } else
            {
                this.id = id;
                // Example: ids 3 and 7 read back from disk leave valueCounter at 8, whichever of
                // them is read first.
                if(this.id >= Cache.this.valueCounter)
                {
                    Cache.this.valueCounter = this.id + 1;
                }
            }
            // Example: id 23 gives VALUEDIR/3/23, and the key file uses the same numbers under
            // KEYDIR.
            this.fileName = Cache.VALUEDIR + "/" + this.id % 10 + "/" + this.id;
            this.file = new File(this.fileName);
        }

        /**
         * Writes nothing if a file is already counted or the soft reference was cleared. fileSize
         * is then read from the file, which is 0 when a failed write deleted it.
         */
        private synchronized void write()
        {
            if(this.fileSize == 0 && this.value != null && this.value.get() != null)
            {
            	Cache.this.writeObjectToFile(this.value.get(), this.file, this.type);
                this.fileSize = this.file.length();
            }
        }

        private synchronized void setValue(Object object)
        {
        	if (object == null)
        	{
        		value = null;
        	}
        	else
        	{
        		this.value = new SoftReference<Object>(object);
        	}
        	
        }

        private void delFile()
        {
            this.file.delete();
            this.fileSize = 0;
        }

        /**
         * Reloads from the value file when the memory copy is gone. Images also reload when the
         * cached Bitmap was recycled, serialized objects reload only when the reference is
         * cleared, and VALUE_RAW values never reload.
         */
        private synchronized Object getValue()
        {
            boolean fetch = false;
            if(this.type == Cache.VALUE_IMAGE)
            {
                if(this.value == null || this.value.get() == null)
                {
                    fetch = true;
                }
                else
                {
					if (((Bitmap) this.value.get()).isRecycled())
					{
                		fetch = true;
					}
                }

                if(fetch)
                {
                	// decodeFile yields null for a missing or undecodable file, so a lost image
                	// comes back as null.
                	this.value = new SoftReference<Object>(BitmapFactory.decodeFile(this.fileName));
                }
                // testen ob Bitmap nicht schon recycled ist
            } else if(this.type == Cache.VALUE_SERIALIZED)
            {
                if(this.value == null || this.value.get() == null)
                {
                    Object tempValue = readObjectFromFile(this.file);
                    if(tempValue == null)
                    {
                        // readObjectFromFile deletes a file it cannot read, so the size is reset
                        // to match.
                        this.fileSize = 0;
                    } else
                    {
                    	this.value = new SoftReference<Object>(tempValue);
                    }
                }
            }

            return this.value == null ? null : this.value.get();
        }
    }

    /**
     * One of the two ordered key lists. Keys at indices below diskSizeKey are counted as having a
     * value file, and their sizes make up diskSize. Keys past that boundary have lost their file
     * but stay listed until trimmed.
     */
    private class KeyList
    {
        private long diskSize = 0;
        private int diskSizeKey = 0;
        /**
         * The opposite list, set by init(); eviction may run on it instead of on this list.
         */
        private KeyList other;
        private static final long serialVersionUID = 1L;
        private LinkedList<Object> list;
        private final int type;

        public KeyList(int type)
        {
            super();
            this.type = type;
        }

        private void init()
        {
            switch(type)
	        {
	        	case Cache.FREQUENT:
	                other = recentList;
	        		break;
	        	case Cache.RECENT:
	                other = frequentList;
	        		break;
	        }
            // Files are named by type, 0 for FREQUENT and 1 for RECENT, giving 0.list/0.disk and
            // 1.list/1.disk, the same names that clear() deletes.
            String fileName = Integer.toString(type) + ".list";
            File file = new File(Cache.LISTDIR, fileName);
            if(file.exists())
            {
                list = (LinkedList) readObjectFromFile(file);
            }
            // An unreadable list file was deleted; the list starts empty and its .disk sizes,
            // which counted the lost keys, go too.
            if(list == null)
            {
                list = new LinkedList<Object>();
                new File(Cache.LISTDIR, Integer.toString(type) + ".disk").delete();
            }
            // Without a .disk file every listed key counts, and diskSize stays 0 until sizes are
            // added again.
            diskSizeKey = list.size();

            fileName = Integer.toString(type) + ".disk";
            file = new File(Cache.LISTDIR, fileName);
            @SuppressWarnings("unchecked")
			ArrayList<Long> z = (ArrayList<Long>) readObjectFromFile(file);
            if(z != null)
            {
                // The .disk file holds the pair [diskSizeKey, diskSize] written by save().
                this.diskSizeKey = z.get(0).intValue();
                this.diskSize = z.get(1);
            }
        }

        private void save()
        {
            String fileName = Integer.toString(this.type) + ".list";
            File file = new File(Cache.LISTDIR, fileName);
            Cache.this.writeObjectToFile(this.list, file, Cache.VALUE_SERIALIZED);
            ArrayList<Long> z = new ArrayList<Long>(2);
            z.add(0, (long) this.diskSizeKey);
            z.add(1, this.diskSize);
            fileName = Integer.toString(this.type) + ".disk";
            file = new File(Cache.LISTDIR, fileName);
            Cache.this.writeObjectToFile(z, file, Cache.VALUE_SERIALIZED);
        }

        /**
         * Puts the key, which must already be in the map, at the front and counts its current
         * fileSize, then evicts value files while both lists together exceed MAXDISKSIZE. Example:
         * with recent at 800 KiB and frequent at 300 KiB, adding 50 KiB to recent gives 1150 KiB.
         * Because frequent is under 512 KiB, recent evicts from its own counted tail until the sum
         * is at most 1 MiB or no counted key is left to look at.
         */
        private void addFirst(Object key)
        {
            KeyList aList = this.other;
            boolean diskWasFull = false;
            this.list.addFirst(key);
            this.diskSize += Cache.this.contents.get(key).fileSize;
            this.diskSizeKey++;
            if(this.other.diskSize < Cache.MINDISKSIZE)
            {
            	aList = this;
            }

            // Each counted entry is looked at once at most, as persistent ones stay.
            int toLookAt = aList.diskSizeKey;
            while(this.diskSize + this.other.diskSize > Cache.MAXDISKSIZE && aList.diskSizeKey > 0 && toLookAt-- > 0)
            {
                diskWasFull = true;
                // Takes the last counted key and moves the boundary in front of it; a
                // non-persistent key keeps its list place but loses its file and its counted size.
                Object toDeleteVal = aList.list.get(--aList.diskSizeKey);
                if(Cache.this.contents.get(toDeleteVal) == null)
                {
                	aList.remove(toDeleteVal);
                }
                else if(Cache.this.contents.get(toDeleteVal).timeout == Cache.PERSISTENT)
                {
                	// Persistent entries are moved to the front instead of losing their file; they
                	// stay counted, so the move leaves the sizes as they are.
                	aList.diskSizeKey++;
                	aList.list.remove(toDeleteVal);
                	aList.list.addFirst(toDeleteVal);
                }
                else
                {
                    aList.diskSize -= Cache.this.contents.get(toDeleteVal).fileSize;
                    Cache.this.contents.get(toDeleteVal).delFile();
                }
            }

            if(diskWasFull)
            {
                // After an eviction, keys beyond twice the counted number are dropped entirely.
                // E.g. diskSizeKey 5 keeps at most 10 keys. These last keys are not counted, so
                // they leave the list without changing the counts.
                while(!aList.list.isEmpty() && aList.list.size() > 2 * aList.diskSizeKey)
                {
                    Object toDelete = aList.list.removeLast();
                    if(Cache.this.contents.get(toDelete) != null)
                    {
                        if(Cache.this.contents.get(toDelete).timeout == Cache.PERSISTENT)
                        {
                        	// A persistent key is re-added at the front through addFirst, which
                        	// counts it again and may start a further eviction.
                        	aList.addFirst(toDelete);
                        }
                        else
                        {
                        	Cache.this.contents.get(toDelete).delFile();
                        	// deleteKey runs before the map removal because it looks up the id in
                        	// the map; afterwards the key has no value file, key file or map
                        	// entry.
                        	Cache.this.deleteKey(toDelete);
                        	Cache.this.contents.remove(toDelete);
                        }
                    }
                }
            }
        }

        /**
         * Expects the key to be in this list: it lowers the counted number and subtracts the
         * entry's current fileSize before removing the key.
         */
        private boolean remove(Object key)
        {
        	this.diskSizeKey--;
            if(Cache.this.contents.get(key) != null)       
            	this.diskSize -= Cache.this.contents.get(key).fileSize;
            return this.list.remove(key);
        }
    }

    /**
     * Persists key, timeout and timestamp under KEYDIR at the entry's id path, so the key must be
     * in the map. If writing fails, the entry is removed from the map and its value file deleted.
     */
    private void writeKey(ICacheKey key)
    {
        long id = this.contents.get(key).id;
        
        boolean success = this.writeObjectToFile(new CacheKeyWrapper(key, this.contents.get(key).timeout, this.contents.get(key).timestamp), new File(Cache.KEYDIR + "/" + id % 10 + "/" + id), Cache.VALUE_SERIALIZED);
        if(!success)
        {
            if(this.contents.get(key).fileSize != 0)
            {
                this.contents.get(key).delFile();
            }
            this.contents.get(key).setValue(null);
            this.contents.remove(key);
        }
    }

    /**
     * Removes only the key file, leaving the map entry, value file and list place to the caller.
     */
    private void deleteKey(Object key)
    {
        long id = this.contents.get(key).id;
        File file = new File(Cache.KEYDIR + "/" + id % 10 + "/" + id);
        file.delete();
    }

    /**
     * Walks the key directory recursively. Each file name must be a numeric id, as new Long throws
     * NumberFormatException otherwise, and key files that cannot be read are deleted by
     * readObjectFromFile and skipped.
     */
    private void readDir(File file)
    {
        if(file != null)
        {
            String[] fileNames = file.list();
            if (fileNames != null)
            {
            	for(String fileName : fileNames)
	            {
	                File singleFile = new File(file, fileName);
	                if(singleFile.isDirectory())
	                {
	                    this.readDir(singleFile);
	                }
	                else
	                {
	                    CacheKeyWrapper keyWrap = (CacheKeyWrapper) this.readObjectFromFile(singleFile);
	                    if(keyWrap != null)
	                    {
	                        this.contents.put(keyWrap.key, new Value(null, keyWrap.key.getValueType(), new Long(fileName), keyWrap.timeout, keyWrap.timestamp));
	                    }
	                }
	            }
            }
        }
    }

    /**
     * Returns null for a missing, unreadable or unknown-class file and deletes the file in those
     * cases, so a damaged cache file is dropped rather than read again.
     */
    private Object readObjectFromFile(File file)
    {
        FileInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        Object value = null;

        try
        {
            inputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(inputStream);
            value = objectInputStream.readObject();
        }
        catch(IOException e)
        {
            if(LogLevel.isLoggable(Log.WARN))
            	Log.w("SparChef", "Cache - readObjectFromFile:" + file.getPath() + " error:" + e);
            file.delete();
        }
        catch(ClassNotFoundException e)
        {
            file.delete();
        }
        finally
        {
            try
            {
                if(objectInputStream != null)
                {
                    objectInputStream.close();
                }
                if(inputStream != null)
                {
                    inputStream.close();
                }
            }
            catch(IOException e)
            {
            }
        }
        return value;
    }

    /**
     * Returns false without touching the disk for a null object. Otherwise it opens and truncates
     * the file, writes by type, and on an IOException deletes the partial file and returns false;
     * errors while closing are ignored.
     */
    private boolean writeObjectToFile(Object object, File file, int type)
    {
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        boolean success = false;

        if(object != null)
        {
        	try
            {
                outputStream = new FileOutputStream(file);
                // PNG is lossless, so compress ignores the quality argument 0.
                if(type == Cache.VALUE_IMAGE && !((Bitmap) object).isRecycled())
                {
                    ((Bitmap) object).compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                }
                else if(type == Cache.VALUE_SERIALIZED)
                {
	                // Closing objectOutputStream in finally flushes the object into the file
	                // before outputStream is closed.
	                objectOutputStream = new ObjectOutputStream(outputStream);
                    objectOutputStream.writeObject(object);
                }
                success = true;
            }
            catch(IOException e)
            {
                if(LogLevel.isLoggable(Log.WARN))
                	Log.w("SparChef", "Cache - writeObjectToFile error:" + e);
                file.delete();
            }
            finally
            {
            	try
            	{
                    if(objectOutputStream != null)
                    {
                        objectOutputStream.close();
                    }
                    if(outputStream != null)
                    {
                        outputStream.close();
                    }
                }
                catch(IOException e)
                {
                }
            }
	    }
        return success;
    }
}
