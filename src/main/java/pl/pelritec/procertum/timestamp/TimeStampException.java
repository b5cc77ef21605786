package pl.pelritec.procertum.timestamp;

import pl.pelritec.procertum.exception.CodedException;
import pl.pelritec.procertum.exception.ErrorCode;

/**
 * 
 * @see CodedException
 *
 * Wyj¹tek reprezentuj¹cy b³¹d podczas operecji znakowania czasem
 */
public class TimeStampException extends CodedException
{

	
	/**
	 * 
	 * Tworzy nowy wyjątek TimeStampException na podstawie istniejącego CodedException
	 * @param _ce CodedException z jakiego tworzony będzie nowy wyjątek
	 */
	public TimeStampException(CodedException _ce)
	{
		// Wraps an existing CodedException so that time stamp errors can be caught by this
		// narrower type.
		super(_ce);
	}

	/**
	 * 
	 * Tworzy wyjątek TimeStampException na podstawie wyjątku standardowego
	 * @param _ex wyjątek java
	 */
	public TimeStampException(Exception _ex){
		super(_ex);
	}
	
	/**
	 * 
	 * @param _cause przyczyna powstania nowyego wyjątku typu CodedException
	 * @param _code kod błędu identyfikujący powstały wyjątek
	 * @param _details szegóły - parametry dla wyjątku
	 */
	public TimeStampException(Exception _cause, ErrorCode _code, String... _details) {
		// Keeps the cause together with an error code, and passes _details on unchanged as the
		// parameters of that code.
		super(_cause,_code,_details);
	}
	
	
	/**
	 * 
	 * Tworzy wyjątek typu TimeStampException
	 * @param _code kod błędu identyfikujący błąd
	 * @param _details dodatkowe parametry błędu
	 */
	public TimeStampException(ErrorCode _code, String... _details)
	{
		super(_code,_details);
	}

	

}
