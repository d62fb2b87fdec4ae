package iaik.cms;

import iaik.utils.Factory;
import iaik.utils.InternalErrorException;

/**
 * This class is only used to access the protected methods of the factory of this package.
 *
 */
final class LocalFactory extends Factory {
  
  /**
   * Creates a new <code>LocalFactory</code>.
   */
  protected LocalFactory() {  
  }
  
  /**
   * Register the given implementation class for the given target class and the key.
   * 
   * @param classOfInterest to implement
   * @param key identifying the implementation
   * @param classToImplement class that should be used as implementation
   */
  protected void register(Class classOfInterest, Object key, Class classToImplement) {
    super.register(classOfInterest, key, classToImplement);    
  }

  /**
   * Return an instance of the class, that is assigned to the 
   * classOfInterest and the identifier.
   * 
   * @param classOfInterest the interface or class, the created instance must implement/extend 
   * @param identifier the identifier of the implementation class to create
   * @param useCache indicates whether the instance should be cached
   * @return the instance
   * @throws InstantiationException if the instantiation fails
   */
  protected Object create(Class classOfInterest, Object identifier, boolean useCache)
    throws InstantiationException {
    
    return super.create(classOfInterest, identifier, useCache);
  }
  
  
  /**
   * Return an instance of the class.
   * 
   * @param classOfInterest the interface or class, the created instance must implement/extend 
   * @return the instance
   */
  protected Object create(Class classOfInterest) {
    try {
      return classOfInterest.newInstance();
    } catch(InstantiationException ie) {
      throw new InternalErrorException("Error creating local implementation!", ie);
    } catch(IllegalAccessException ie) {
      throw new InternalErrorException("Error creating local implementation!", ie);
    }
    
  }
  
}
