/*
 * Collects name-to-value string pairs from a PDF name tree into this map. readNames first resolves
 * the given node through ObjectResolver. On a top-level call it visits the node's Dests and
 * JavaScript dictionaries; on a recursive call it visits the node itself. For each node it loads
 * every Kids reference through the shared ObjectReader and recurses, then reads the node's own
 * Names array as alternating name and value entries.
 */
package org.jpedal.decode;

import java.util.HashMap;

import org.jpedal.objects.ObjectRef;
import org.jpedal.objects.raw.PdfArrayIterator;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.objects.raw.PdfObject;
import org.jpedal.objects.raw.ReferencedObject;

public class NameTreeMap extends HashMap{
    private final ObjectReader objectReader;
    
    public NameTreeMap(ObjectReader objectReader) {
        this.objectReader=objectReader;
    }
		
	/**
	 * Method to recursively read from the name nodes
	 * @param NameDictionaries The dictionary that has kids or names
	 */
	public void readNames(PdfObject NameDictionaries, ObjectRef ref, boolean directCall) {
		
		ObjectResolver cs=new ObjectResolver(objectReader);
		cs.checkResolved(NameDictionaries);

        int[] fields={PdfDictionary.Dests,PdfDictionary.JavaScript};

		int startField=0;
		int endPoint=fields.length;
		// With directCall the loop runs once, over the passed node itself, instead of looking up
		// its Dests and JavaScript entries.
		if(directCall){//single value for names
			startField=0;
			endPoint=1;
		}
		
		for(int jjj=startField; jjj<endPoint;jjj++){

			PdfObject NamesObj=null;
			
			if(directCall)
				NamesObj=NameDictionaries;
			else
				NamesObj = NameDictionaries.getDictionary(fields[jjj]);

			if (NamesObj != null) {
	
				byte[][] kidsList = NamesObj.getKeyArray(PdfDictionary.Kids);
				
				if ((kidsList != null) && (kidsList.length > 0)) {
	
					//read each kid node
					for (byte[] aKidsList : kidsList) {
						// Each kid is an object reference string, so it is wrapped, loaded and
						// read as a direct call, adding deeper pairs to this same map.
						String kidRef=new String(aKidsList);
						PdfObject objDict=new ReferencedObject(kidRef);
						objDict.ignoreRecursion(false);
						objectReader.readObject(objDict);
						readNames(objDict,ref, true);
					}
				}
	
				PdfArrayIterator nameValue;
				nameValue = NamesObj.getMixedArray(PdfDictionary.Names);
	
				if ((nameValue != null) && (nameValue.getTokenCount() > 0)) {
	
					String name, value;
					while (nameValue.hasMoreTokens()) {
						
						name = nameValue.getNextValueAsString(true);
						
						// A trailing name with no value after it is dropped.
						if(nameValue.hasMoreTokens()){
							value = nameValue.getNextValueAsString(true);

							// Values read while the current field is JavaScript are consumed but
							// not stored; a repeated name overwrites the earlier value.
							if(fields[jjj]!=PdfDictionary.JavaScript)
								this.put(name,value);
							
						}
					}
				}
			}
		}

	}

	
}
