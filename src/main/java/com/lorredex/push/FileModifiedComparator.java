/*
 * A raw Comparator over File objects; equal times return 0, and non-File arguments throw
 * ClassCastException at the cast.
 */
package com.lorredex.push;

import java.io.File;
import java.util.Comparator;

// Orders files by last modification time, newest first.
class FileModifiedComparator implements Comparator
{

@Override 
public int compare(Object obj1, Object obj2)
{ 
File file1 = (File)obj1; 
File file2 = (File)obj2; 

if(file1.lastModified() > file2.lastModified()){ 
return -1;
} else if(file1.lastModified() < file2.lastModified()){ 
return 1;
} else { 
return 0;
} 
} 

}
