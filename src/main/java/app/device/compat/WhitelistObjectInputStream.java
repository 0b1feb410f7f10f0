/*
 * Deserializes only classes named in a list given at construction; resolveClass logs and rejects
 * any other class descriptor with InvalidClassException.
 */
package app.device.compat;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

public class WhitelistObjectInputStream extends ObjectInputStream {
  
	final private List<String> allowedClassNames = new ArrayList<String>();

	/**
	 * Names are compared using Class.getName, so every class whose descriptor the stream contains
	 * must be listed. Passing no classes makes any object read fail.
	 */
	public WhitelistObjectInputStream(final InputStream inputStream, Class<?>... classes) throws IOException {
		super(inputStream);
		
		final int len = classes.length;
		for (int i = 0; i < len; i++) {
			allowedClassNames.add(classes[i].getName());
		}
	}

	@Override
	protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if(allowedClassNames.contains(desc.getName())){
			return super.resolveClass(desc);
		}else{
			GTLog.DBGPRINTF(12, "class is not allowed: " + desc.getName());
			throw new InvalidClassException(desc.getName(), "class is not allowed");
		}    
	}
	
}
