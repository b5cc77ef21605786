package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Encapsulates all the token specific management.
 * 
 */
public class TokenManager {

  /**
   * Synchronization object for method access to the statics.
   */
  protected static final Object moduleMapsLock_ = new Object();

  /**
   * Contains all used <code>Module</code>s.
   */
  protected static final HashMap usedModulesMap_ = new HashMap(4);

  /**
   * Counts how many uses of the same modules there are.
   */
  protected static final HashMap modulesUsageCounterMap_ = new HashMap(4);

  /**
   * Contains all the used <code>Slot</code>s for specific modules.
   */
  protected static final HashMap usedSlotsMap_ = new HashMap(4);

  /**
   * The associated <code>IAIKPkcs11</code> provider instance.
   */
  protected IAIKPkcs11 myProvider_;

  /**
   * The PKCS#11 native module path.
   */
  protected String pkcs11ModulePath_;

  /**
   * Indicates that the <code>Token</code> used with this <code>TokenManager</code> is removable.
   */
  boolean removable;

  /**
   * The underlying <code>Module</code>, kept to release its usage on finalization.
   */
  protected Module pkcs11module_;

  /**
   * The slot of the associated token; is not <code>null</code>, but need not have a token associated.
   */
  protected Slot slot_;

  /**
   * Cached mechanism infos.
   */
  Map mechanismInfoCache;

  /**
   * Pool of read-only sessions.
   */
  protected LinkedList sessionROPool_;

  /**
   * Pool of read-only sessions that are close locked.
   */
  protected LinkedList lockedSessionROPool_;

  /**
   * Pool of read-write sessions.
   */
  protected LinkedList sessionRWPool_;

  /**
   * Maximum number of sessions kept in the pool.
   */
  protected int sessionPoolMaxSize_;

  /**
   * Number currently open sessions in this pool.
   */
  protected int openSessions_;

  /**
   * Number of sessions currently in the pool.
   */
  protected int sessionsInPool_;

  /**
   * For statistical purposes: for how much sessions overall has this manager contructed this pool.
   */
  protected int openedSessionsTotal_;

  /**
   * Contains the sessions that are currently close locked.
   */
  protected Map sessionCloseLockCounts_ = new HashMap(4);

  /**
   * Contains the sessions, that should actually be closed when they are not close locked anymore.
   */
  protected Set sessionsToBeClosed_ = new HashSet(4);

  /**
   * The <code>TokenKeyStore</code>s which allow access to the <code>Token</code> behind this
   * <code>TokenManager</code>.
   */
  protected Set keyStores_ = new HashSet(4);

  /**
   * Construct a new <code>TokenManager</code> for a specific <code>Slot</code>.
   * 
   * @param myProvider
   *          the associated <code>IAIKPkcs11</code> provider
   */
  public TokenManager(IAIKPkcs11 myProvider) throws java.io.IOException {
    try {
      if (myProvider == null) {
        throw new NullPointerException("Argument \"myProvider\" must not be null");
      }

      myProvider_ = myProvider;

      Properties props = myProvider_.getProperties();
      String moduleName = props.getProperty("PKCS11_NATIVE_MODULE");

      if (moduleName == null) {
        throw new IAIKPkcs11Exception(
            "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");
      }

      String s_slotID = props.getProperty("SLOT_ID");

      Module module = Module.getInstance(moduleName);

      synchronized (moduleMapsLock_) {
        Module tmp;
        // Module.getInstance may return a fresh object that is equal to one already registered.
        // The map stores each module as its own value, so every manager shares the first
        // registered instance, and the counter and slot maps keyed on it stay consistent.
        tmp = (Module) usedModulesMap_.get(module);
        if (tmp != null) {
          module = tmp;
        } else {
          usedModulesMap_.put(module, module);
        }

        // The usage counter, not the module map, decides whether to initialize: the native module
        // is initialized only when no counter exists. For example, two managers on one module give
        // a count of 2. The first finalize lowers it to 1, and the second removes it and finalizes
        // the module.
        Integer uses = (Integer) modulesUsageCounterMap_.get(module);

        if (uses == null) {
          DefaultInitializeArgs extraParams;

          String pkcs11ModuleInitParams = myProvider_.getModuleInitializationParameters();
          if (pkcs11ModuleInitParams == null) {
            if (myProvider_.isMultiThreadInit()) {
              extraParams = new DefaultInitializeArgs(null, false, true);
            } else {
              extraParams = null;
            }
          } else {
            DefaultInitializeArgs providedParams = new DefaultInitializeArgs();
            byte[] data = pkcs11ModuleInitParams.getBytes("UTF-8");
            // The reserved buffer holds the UTF-8 bytes of the parameter string followed by 9 zero
            // bytes. For example, "abc" gives a 12-byte array whose last 9 bytes are 0.
            byte[] initParams = new byte[data.length + 9];
            System.arraycopy(data, 0, initParams, 0, data.length);
            providedParams.setReserved(initParams);
            extraParams = providedParams;
          }

          try {
            module.initialize(extraParams);
          } catch (PKCS11Exception ex) {
            // An already-initialized module is accepted unless the provider is configured with
            // "exception". The counter is then set as if this call had done the initialization.
            if (ex.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
              // check if we have to rethrow this
              if (myProvider_.getModuleAlreadyInitialized().equals("exception")) {
                throw ex;
              }
            } else {
              // else throw this to the outside.
              throw ex;
            }
          }
          uses = new Integer(1);
          modulesUsageCounterMap_.put(module, uses);
        } else {
          uses = new Integer(uses.intValue() + 1);
          modulesUsageCounterMap_.put(module, uses);
        }
      }

      // Choosing a slot and adding it to the used set happen under one lock. Two managers created
      // at the same time therefore cannot both claim the same free slot.
      synchronized (usedSlotsMap_) {
        Set usedSlotsSet = (Set) usedSlotsMap_.get(module);
        if (usedSlotsSet == null) {
          usedSlotsSet = new HashSet();
          usedSlotsMap_.put(module, usedSlotsSet);
        }

        // An empty SLOT_ID is treated the same as an absent one.
        if (s_slotID != null && !s_slotID.equals("")) {
          // check, which way we have to interpret the id.
          long slotID;
          Slot[] slotList = module.getSlotList(false);

          // A value in brackets is an index into the full slot list. For example, "[0]" selects
          // the first slot whether or not a token is present. Any other value is parsed as a
          // decimal slot ID. A malformed number raises NumberFormatException, which is passed on
          // through rethrow.
          if (s_slotID.startsWith("[") && s_slotID.endsWith("]")) {
            int index = Integer.parseInt(s_slotID.substring(1, s_slotID.length() - 1));
            if (index < 0 || index >= slotList.length) {
              throw new IAIKPkcs11Exception("The specified slot index is invalid.");
            }

            slotID = slotList[index].getSlotID();
          } else {
            slotID = Long.parseLong(s_slotID);
          }

          // first try if we can resolve the slot id in the already known used slots.
          for (Iterator iter = usedSlotsSet.iterator(); iter.hasNext();) {
            Slot someSlot = (Slot) iter.next();
            if (someSlot.getSlotID() == slotID) {
              slot_ = someSlot;
              break;
            }
          }

          if (slot_ == null) {
            // else simply search the initially retrieved list of slots.
            for (int i = 0; i < slotList.length; i++) {
              if (slotList[i].getSlotID() == slotID) {
                slot_ = slotList[i];
                break;
              }
            }
          }

          if (slot_ == null) {
            throw new IAIKPkcs11Exception("Slot with the configured ID " + slotID + " not found.");
          }
        } else {
          // Without a configured ID, the first unused slot with a token present wins. Only if
          // there is none is an unused slot without a token taken. Slots already claimed by other
          // managers of this module are never chosen on this path.
          Slot[] slots = module.getSlotList(true);
          // ask for the token, not the slot
          if (slots.length > 0) {
            for (int i = 0; i < slots.length; i++) {
              if (!usedSlotsSet.contains(slots[i])) {
                slot_ = slots[i];
                break;
              }
            }
          }

          if (slot_ == null) {
            slots = module.getSlotList(false);
            // ask for the slot, with or without token
            if (slots.length > 0) {
              for (int i = 0; i < slots.length; i++) {
                if (!usedSlotsSet.contains(slots[i])) {
                  slot_ = slots[i];
                  break;
                }
              }
            }
          }

          if (slot_ == null) {
            throw new IAIKPkcs11Exception("No unused slot found for this module: " + module);
          }
        }

        usedSlotsSet.add(slot_);
      }

      // This is read only once. For a removable slot, mechanism queries go to the token on every
      // call instead of using the cache.
      removable = slot_.getSlotInfo().isRemovableDevice();
      pkcs11ModulePath_ = moduleName;
      pkcs11module_ = module;
      sessionROPool_ = new LinkedList();
      lockedSessionROPool_ = new LinkedList();
      sessionRWPool_ = new LinkedList();
      sessionPoolMaxSize_ = myProvider_.getSessionPoolMaxSize();
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Acquires a close lock on the given session; it is not closed until all its close locks are released.
   * 
   * @param session
   *          the session to acquire a close lock on.
   */
  public void acquireSessionCloseLock(Session session) {
    synchronized (sessionCloseLockCounts_) {
      // A missing entry means the session has no lock. The first acquire stores 1, and each
      // further acquire adds 1.
      Integer counter = (Integer) sessionCloseLockCounts_.get(session);
      Integer counterInc;
      if (counter == null) {
        counterInc = new Integer(1);
      } else {
        // increment the counter.
        counterInc = new Integer(counter.intValue() + 1);
      }

      sessionCloseLockCounts_.put(session, counterInc);
    }
  }

  protected void addKeyStoreReference(TokenKeyStoreSpi keyStore) {
    synchronized (keyStores_) {
      // Key stores are held softly, so being registered does not keep them alive, and
      // notifyKeyStores prunes cleared references. Every call adds a new reference, even for a key
      // store already added.
      SoftReference ref = new SoftReference(keyStore);
      keyStores_.add(ref);
    }
  }

  /**
   * Clear the pool of read-only and read-write sessions.
   * 
   * @param reinitialize
   *          if all the sessions in the pool should be closed.
   */
  public void clearSessionPool(boolean reinitialize) {
    // take all sessions from the pool and close them.
    synchronized (sessionROPool_) {
      // The pool locks are always taken in the order read-only, locked read-only, read-write, as
      // in disposeSession. getSession holds either the first two or the last one alone, so no lock
      // cycle can form.
      synchronized (lockedSessionROPool_) {
        synchronized (sessionRWPool_) {
          // we might not close them
          if (reinitialize) {
            for (Iterator iter = sessionROPool_.iterator(); iter.hasNext();) {
              closeSession((Session) iter.next());
            }

            for (Iterator iter = lockedSessionROPool_.iterator(); iter.hasNext();) {
              closeSession((Session) iter.next());
            }
            for (Iterator iter = sessionRWPool_.iterator(); iter.hasNext();) {
              closeSession((Session) iter.next());
            }
          }

          sessionROPool_.clear();
          lockedSessionROPool_.clear();
          sessionRWPool_.clear();
          sessionsInPool_ = 0;
        }
      }
    }
  }

  /**
   * Closes the given session if it might need to be closed (checks for session close locks).
   * 
   * @param session
   *          the session to check.
   */
  public void closeSession(Session session) {
    if (session != null) {
      // A close-locked session is only marked here. The actual close happens on its last lock
      // release.
      if (isSessionCloseLocked(session)) {
        setToBeClosed(session);
      } else {
        closeSessionNow(session);
      }
    }
  }

  protected void closeSessionNow(Session session) {
    try {
      if (session != null) {
        session.closeSession();
        // The count drops only after a successful close; a failed close leaves it unchanged.
        openSessions_--;
      }
    } catch (TokenException ignored) {
      // the session could not be closed; this is ignored.
    }
  }

  /**
   * Dispose a session, i.e. either return it to the pool, or drop it, if the pool is full.
   * 
   * @param session
   *          the session to check.
   */
  public void disposeSession(Session session) {
    if (session != null) {
      try {
        // make sure the session is still open.
        SessionInfo sessionInfo = session.getSessionInfo();
        synchronized (sessionROPool_) {
          synchronized (lockedSessionROPool_) {
            synchronized (sessionRWPool_) {
              // Capacity counts only the unlocked read-only pool and the read-write pool. Sessions
              // in the locked pool take no place there, although they are counted in
              // sessionsInPool_.
              if (sessionROPool_.size() + sessionRWPool_.size() < sessionPoolMaxSize_) {
                // we still have space in our pool
                if (sessionInfo.isRwSession()) {
                  sessionRWPool_.addLast(session);
                  sessionsInPool_++;
                } else {
                  // check, if the session is close locked
                  if (isSessionCloseLocked(session)) {
                    lockedSessionROPool_.addLast(session);
                  } else {
                    sessionROPool_.addLast(session);
                  }
                  sessionsInPool_++;
                }
              } else {
                closeSession(session);
              }
            }
          }
        }
      } catch (TokenException deadSession) {
        closeSession(session);
      }
    }
  }

  private boolean finalized;

  /**
   * Finalizes this token manager.
   */
  public synchronized void finalize() {
    try {
      // The flag ensures the usage count drops only once, even if finalize runs both explicitly
      // and from the garbage collector.
      if (!finalized) {
        finalized = true;
        // The slot is given back, so a later manager without a configured ID may choose it again.
        synchronized (usedSlotsMap_) {
          Set usedSlotsSet = (Set) usedSlotsMap_.get(pkcs11module_);
          if (usedSlotsSet != null) {
            usedSlotsSet.remove(slot_);
          }
        }
        synchronized (moduleMapsLock_) {
          Integer uses = (Integer) modulesUsageCounterMap_.get(pkcs11module_);
          if (uses != null) {
            int usesInt = uses.intValue();
            // Only the last user removes the module from both maps and finalizes it natively. A
            // failure there propagates through rethrow.
            if (usesInt > 1) {
              modulesUsageCounterMap_.put(pkcs11module_, new Integer(usesInt - 1));
            } else {
              modulesUsageCounterMap_.remove(pkcs11module_);
              usedModulesMap_.remove(pkcs11module_);
              // finalize the module to make sure the native reference is freed.
              pkcs11module_.finalize(null);
            }
          } else {
            // Without a counter, no manager was ever counted as a user. The module is still
            // finalized, and a PKCS#11 error from that is ignored.
            usedModulesMap_.remove(pkcs11module_);
            // there is no usage counter, so finalize the native lib.
            try {
              pkcs11module_.finalize(null);
            } catch (PKCS11Exception ignored) {
              // it might be that simply no on has ever used this token and that we can continue just fine.
            }
          }
        }

        super.finalize();
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Ask for a <code>KeyStore</code> which allows to use the token behind this token manager.
   * 
   * @return the requested <code>KeyStore</code>
   */
  public TokenKeyStore getKeyStore() {
    // Each call builds a new key store over this manager. The SPI's simple class name is passed as
    // the key store type.
    TokenKeyStoreSpi tokenKeyStoreSPI = new TokenKeyStoreSpi(this);
    return new TokenKeyStore(tokenKeyStoreSPI, myProvider_, tokenKeyStoreSPI.getClass()
        .getSimpleName());
  }

  /**
   * Get the <code>MechanismInfo</code> of the given mechanism.
   * 
   * @param mechanism
   *          the requested <code>Mechanism</code>
   * @return the associated <code>MechanismInfo</code> object
   */
  MechanismInfo getMechanismInfo(Mechanism mechanism) {
    MechanismInfo mechanismInfo;
    // A removable token is queried on every call, so the answer never comes from a cache. null is
    // returned when no token is present or the mechanism is not in the token's list.
    if (removable) {
      Token token = getToken();
      if (token != null) {
        Mechanism[] supportedMechanisms = token.getMechanismList();
        for (int i = 0; i < supportedMechanisms.length; i++) {
          if (mechanism.equals(supportedMechanisms[i])) {
            mechanismInfo = token.getMechanismInfo(mechanism);
            return mechanismInfo;
          }
        }
      }
      // if we could not get the token or the given mechanism is not supported, return null.
      return null;
    } else {
      mechanismInfo = (MechanismInfo) getMechanismInfoMap().get(mechanism);
      return mechanismInfo;
    }
  }

  /**
   * Collect the mechanism info for all supported mechanisms and return those as a <code>Map</code>. It is cached on
   * subsequent invocations.
   * 
   * @return all the available mechanisms of the associated token
   */
  Map getMechanismInfoMap() {
    // The map is built once from the token present at first use and is never refreshed. That token
    // must be present. It is used only for non-removable slots.
    if (mechanismInfoCache == null) {
      Map map;
      map = new HashMap();
      MechanismInfo mechanismInfo;
      Token token = getToken();
      Mechanism[] supportedMechanisms = token.getMechanismList();
      for (int i = 0; i < supportedMechanisms.length; i++) {
        Mechanism mechanism = supportedMechanisms[i];
        mechanismInfo = token.getMechanismInfo(mechanism);
        // Digest mechanisms get a minimum and maximum key size of 0. The removable path of
        // isMechanismFeatureSupported applies the same adjustment, so both paths compare the same
        // values.
        if (mechanismInfo.isDigest() || mechanism.isDigestMechanism()) {
          mechanismInfo.setMinKeySize(0);
          mechanismInfo.setMaxKeySize(0);
        }
        map.put(mechanism, mechanismInfo);
      }
      mechanismInfoCache = map;
    }
    return mechanismInfoCache;
  }

  /**
   * Get the used <code>Module</code> instance.
   * 
   * @return a <code>Module</code> instance
   */
  public Module getModule() {
    return pkcs11module_;
  }

  /**
   * Get the <code>Module</code> configured in the given properties, initializing it if it is not yet in use.
   * 
   * @param props
   *          the provider properties
   * @return the configured <code>Module</code> instance
   */
  static Module getModule(Properties props) throws java.io.IOException {
    try {
      String moduleName = props.getProperty("PKCS11_NATIVE_MODULE");

      if (moduleName == null) {
        throw new IAIKPkcs11Exception(
            "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");
      }

      Module module = Module.getInstance(moduleName);

      synchronized (moduleMapsLock_) {
        Module tmp;
        tmp = (Module) usedModulesMap_.get(module);
        if (tmp != null) {
          module = tmp;
        } else {
          usedModulesMap_.put(module, module);
        }

        Integer uses = (Integer) modulesUsageCounterMap_.get(module);

        if (uses == null) {
          DefaultInitializeArgs extraParams;

          String pkcs11ModuleInitParams = props.getProperty("MODULE_INITIALIZATION_PARAMETERS", null);
          if (pkcs11ModuleInitParams == null) {
            // MULTI_THREAD_INIT defaults to true when the property is absent.
            boolean multiThreadInit = Boolean.valueOf(props.getProperty("MULTI_THREAD_INIT", "true"))
                .booleanValue();
            if (multiThreadInit) {
              extraParams = new DefaultInitializeArgs(null, false, true);
            } else {
              extraParams = null;
            }
          } else {
            DefaultInitializeArgs providedParams = new DefaultInitializeArgs();
            byte[] data = pkcs11ModuleInitParams.getBytes("UTF-8");
            byte[] initParams = new byte[data.length + 9];
            System.arraycopy(data, 0, initParams, 0, data.length);
            providedParams.setReserved(initParams);
            extraParams = providedParams;
          }

          try {
            module.initialize(extraParams);
          } catch (PKCS11Exception ex) {
            if (ex.getErrorCode() == PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
              // check if we have to rethrow this
              if (props.getProperty("MODULE_ALREADY_INITIALIZED", "ignore").equals("exception")) {
                throw ex;
              }
            } else {
              // else throw this to the outside.
              throw ex;
            }
          }
          // Unlike the constructor, this starts the counter at 0. The module is initialized and
          // registered, but no manager owns a use yet. A later constructor finds the entry, skips
          // initialization and raises the count to 1.
          uses = new Integer(0);
          modulesUsageCounterMap_.put(module, uses);
        }
      }
      return module;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Get the path of the PKCS#11 native module.
   * 
   * @return the PKCS#11 native module path
   */
  public String getModulePath() {
    return pkcs11ModulePath_;
  }

  /**
   * Get the associated <code>IAIKPkcs11</code> provider instance.
   * 
   * @return an <code>IAIKPkcs11</code> instance
   */
  public IAIKPkcs11 getProvider() {
    return myProvider_;
  }

  /**
   * Ask for a <code>Session</code> with the given writing capability. This method throws an
   * <code>IAIKPkcs11TokenUnavailableException</code> if the token is not present.
   * 
   * @param writable
   *          if the session should be read-write or not
   * @return the <code>Session</code> instance
   */
  public Session getSession(boolean writable) {
    return getSession(writable, false);
  }

  /**
   * Ask for a <code>Session</code> with the given writing capability. This method throws an
   * <code>IAIKPkcs11TokenUnavailableException</code> if the token is not present.
   * 
   * @param writable
   *          if the session should be read-write or not
   * @param forceReload
   *          prefer a read-only session from the pool of close locked sessions
   * @return the <code>Session</code> instance
   */
  public Session getSession(boolean writable, boolean forceReload) {
    Session resultSession;
    Token token = slot_.getToken();
    if (token != null) {
      // Each pass takes or opens one session and checks that it is still valid. If a pooled
      // session turns out invalid, every pooled session is closed and the loop starts over,
      // eventually opening a new one.
      while (true) {
        resultSession = null;
        if (!writable) {
          synchronized (sessionROPool_) {
            synchronized (lockedSessionROPool_) {
              // With forceReload, a close-locked read-only session is preferred. Otherwise the
              // unlocked pool comes first, and the locked pool is used only when the unlocked pool
              // is empty.
              if (forceReload && lockedSessionROPool_.size() > 0) {
                resultSession = (Session) lockedSessionROPool_.removeFirst();
                sessionsInPool_--;
              } else if (sessionROPool_.size() > 0) {
                resultSession = (Session) sessionROPool_.removeFirst();
                sessionsInPool_--;
              } else {
                // we got locked ones
                if (lockedSessionROPool_.size() > 0) {
                  resultSession = (Session) lockedSessionROPool_.removeFirst();
                  sessionsInPool_--;
                } else {
                  // no sessions left in pool; so construct a new one and return this.
                  resultSession = token.openSession(true, writable, null, null);
                  openSessions_++;
                  openedSessionsTotal_++;
                }
              }
            }
          }
        } else {
          synchronized (sessionRWPool_) {
            if (sessionRWPool_.size() > 0) {
              resultSession = (Session) sessionRWPool_.removeFirst();
              sessionsInPool_--;
            } else {
              // no sessions left in pool; so construct a new one and return this.
              resultSession = token.openSession(true, writable, null, null);
              openSessions_++;
              openedSessionsTotal_++;
            }
          }
        }

        try {
          // make sure, that we still have a valid session
          resultSession.getSessionInfo();
          // no exception, so the session is still valid.
          break;
        } catch (TokenException ignored) {
          // we might have already exhausted all the sessions, i.e. they have been closed, so try to clean out the queue
          // and re-open.
          clearSessionPool(true);
          resultSession = null;
        }
      }
    } else {
      // ensure, that all sessions are reacquired
      clearSessionPool(false);
      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }

    return resultSession;
  }

  /**
   * Ask for the used <code>Slot</code> of this token manager.
   * 
   * @return the assigned <code>Slot</code>
   */
  public Slot getSlot() {
    return slot_;
  }

  /**
   * Ask for the currently inserted <code>Token</code>.
   * 
   * @return a <code>Token</code> instance
   */
  public Token getToken() {
    return slot_.getToken();
  }

  /**
   * Answers the question, if this token manager supports the given mechanism and feature.
   * 
   * @param mechanism
   *          the <code>Mechanism</code> to query for
   * @param features
   *          the requested <code>Mechanism</code> features
   * 
   * @return <code>true</code> if this pool might support the given mechanism and feature; otherwise
   *         <code>false</code>
   * 
   * @throws NullPointerException
   *           if <code>mechanism</code> is <code>null</code>
   */
  public boolean isMechanismFeatureSupported(Mechanism mechanism, MechanismInfo features) {
    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }

    Token token = getToken();
    if (token != null) {
      MechanismInfo info = getMechanismInfo(mechanism);
      // A null features argument means any supported mechanism qualifies.
      return info != null && (features == null || info.supports(features));
    }

    // if we don't have a token behind that slot, then we also cannot do anything
    return false;
  }

  /**
   * Answers the question, if this token manager supports the given mechanisms and features.
   * 
   * @param mechanisms
   *          the <code>Mechanism</code>s to query for
   * @param mechanismFeatures
   *          the requested <code>Mechanism</code> features
   * 
   * @return <code>true</code> if this pool might support one of the given mechanisms with one of its features;
   *         otherwise <code>false</code>
   * 
   * @throws NullPointerException
   *           if <code>mechanisms</code> is <code>null</code>
   * @throws NullPointerException
   *           if <code>mechanismFeatures</code> is <code>null</code>
   * @throws NullPointerException
   *           if the lengths of the two arrays are not matching
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms,
      MechanismInfo[][] mechanismFeatures) {
    if (mechanisms == null) {
      throw new NullPointerException("Argument \"mechanisms\" must not be null.");
    } else if (mechanismFeatures == null) {
      throw new NullPointerException("Argument \"mechanismFeatures\" must not be null.");
    } else if (mechanisms.length != mechanismFeatures.length) {
      throw new NullPointerException(
          "The lengths of  \"mechanisms\" and \"mechanismFeatures\" must match.");
    }

    Token token = getToken();
    if (token != null) {
      // we always return true with empty mechanisms.
      if (mechanisms.length == 0) {
        return true;
      }

      if (removable) {
        Mechanism[] supportedMechanisms = token.getMechanismList();
        Set supportedMechanismsSet = new HashSet(supportedMechanisms.length);
        supportedMechanismsSet.addAll(Arrays.asList(supportedMechanisms));
        for (int i = 0; i < mechanisms.length; i++) {
          if (supportedMechanismsSet.contains(mechanisms[i])) {
            for (int j = 0; j < mechanismFeatures[i].length; j++) {
              // The info is fetched again for each feature entry, so every supports check works on
              // a freshly adjusted MechanismInfo.
              MechanismInfo mechanismInfo = token.getMechanismInfo(mechanisms[i]);
              if (mechanismInfo.isDigest() || mechanisms[i].isDigestMechanism()) {
                mechanismInfo.setMinKeySize(0);
                mechanismInfo.setMaxKeySize(0);
              }
              if (mechanismFeatures[i][j] == null
                  || mechanismInfo.supports(mechanismFeatures[i][j])) {
                return true;
              }
            }
          }
        }
        return false;
      } else {
        Map mechanismInfoMap = getMechanismInfoMap();
        MechanismInfo mechanismInfo;
        for (int i = 0; i < mechanisms.length; i++) {
          mechanismInfo = (MechanismInfo) mechanismInfoMap.get(mechanisms[i]);
          if (mechanismInfo != null) {
            for (int j = 0; j < mechanismFeatures[i].length; j++) {
              if (mechanismFeatures[i][j] == null || mechanismInfo.supports(mechanismFeatures[i][j])) {
                return true;
              }
            }
          }
        }
        return false;
      }
    }

    // if we don't have a token behind that slot, then we also cannot do anything
    return false;
  }

  /**
   * Ask if the currently associated token is a removable token, like an USB token.
   * 
   * @return <code>true</code> if it is a hot-plugable token; in all other cases <code>false</code>
   */
  public boolean isRemovable() {
    return removable;
  }

  /**
   * Determine if the given session is still close locked.
   * 
   * @param session
   *          the session to check
   * @return <code>true</code> if the given session is session close locked; otherwise <code>false</code>
   */
  public boolean isSessionCloseLocked(Session session) {
    boolean locked;
    synchronized (sessionCloseLockCounts_) {
      Integer lockCount = (Integer) sessionCloseLockCounts_.get(session);
      // An entry exists only while the count is at least 1, since the last release removes it.
      locked = (lockCount != null);
    }
    return locked;
  }

  protected boolean isToBeClosed(Session session) {
    boolean result;
    if (session != null) {
      synchronized (sessionsToBeClosed_) {
        result = sessionsToBeClosed_.contains(session);
      }
    } else {
      result = false;
    }
    return result;
  }

  /**
   * Check if there is a token present for this token manager.
   * 
   * @return <code>true</code> if a token is in the slot of this token manager; otherwise <code>false</code>
   */
  public boolean isTokenPresent() {
    return slot_.getSlotInfo().isTokenPresent();
  }

  /**
   * Log in this user to the token, if necessary.
   * 
   * @param session
   *          the session to use for logging in
   * @param userPIN
   *          the user PIN to use or <code>null</code> to use the configured one
   * 
   * @return <code>true</code> if he was actually logged in, <code>false</code> if he was already logged in
   */
  public boolean loginUser(Session session, char[] userPIN) {
    synchronized (slot_) {
      boolean checkUserState;
      // With no session the user state cannot be read, so a login is always attempted. If the
      // session is already in a user state, nothing is done and false is returned.
      if (session != null) {
        State sessionState = session.getSessionInfo().getState();
        checkUserState = !sessionState.equals(State.RO_USER_FUNCTIONS)
            && !sessionState.equals(State.RW_USER_FUNCTIONS);
      } else {
        checkUserState = true;
      }
      if (checkUserState) {
        if (userPIN == null) {
          userPIN = getProvider().getUserPIN();
        }
        getProvider().getLoginManager().loginUser(this, session, userPIN);
        // Every registered key store still reachable is marked not up to date after the login.
        notifyKeyStores();
        return true;
      } else {
        // uhm, we were logged in already
        return false;
      }
    }
  }

  /**
   * Log out this user from the token.
   * 
   * @param session
   *          the session to use for logging out
   */
  public void logout(Session session) {
    synchronized (slot_) {
      getProvider().getLoginManager().logout(this, session);
      // The same marking as after login applies after logout.
      notifyKeyStores();
    }
  }

  /**
   * Log in this user to the token, if the token requires a login.
   * 
   * @param session
   *          the session to use for logging in
   * @param userPIN
   *          the user PIN to use or <code>null</code> to use the configured one
   * @return <code>true</code> if he was actually logged in, <code>false</code> if he was already logged in or if
   *         the token requires no login
   * 
   * @throws NullPointerException
   *           if <code>session</code> is <code>null</code>
   * @throws IAIKPkcs11TokenUnavailableException
   *           if we cannot obtain a <code>Token</code> from the current <code>Slot</code>
   */
  public boolean makeAuthorizedSession(Session session, char[] userPIN) {
    if (session == null) {
      throw new NullPointerException("Argument \"session\" must not be null.");
    } else if (slot_.getToken() == null) {
      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }

    if (slot_.getToken().getTokenInfo().isLoginRequired()) {
      return loginUser(session, userPIN);
    }

    return false;
  }

  public void notifyKeyStores() {
    synchronized (keyStores_) {
      for (Iterator iter = keyStores_.iterator(); iter.hasNext();) {
        SoftReference ref = (SoftReference) iter.next();
        TokenKeyStoreSpi tokenKeyStoreSpi = (TokenKeyStoreSpi) ref.get();
        if (tokenKeyStoreSpi == null) {
          // the key store was collected, so we will remove the reference as well.
          iter.remove();
        } else {
          tokenKeyStoreSpi.setUpToDate(false);
        }
      }
    }
  }

  /**
   * Releases a close lock on the given session; closes it if it was marked to be closed and no lock is left.
   * 
   * @param session
   *          the session to release the close lock on.
   */
  public void releaseSessionCloseLock(Session session) {
    synchronized (sessionCloseLockCounts_) {
      Integer counter = (Integer) sessionCloseLockCounts_.get(session);
      if (counter != null) {
        int counterInt = counter.intValue();
        // On the last release the entry is removed, so isSessionCloseLocked turns false. A session
        // that closeSession marked earlier is unmarked and closed at this point. Releasing a session
        // that holds no lock does nothing.
        if (counterInt <= 1) {
          // remove, if we have released all close locks.
          sessionCloseLockCounts_.remove(session);
          // should this session be closed?
          if (isToBeClosed(session)) {
            synchronized (sessionsToBeClosed_) {
              sessionsToBeClosed_.remove(session);
            }
            closeSessionNow(session);
          }
        } else {
          // decrement the counter.
          Integer counterDec = new Integer(counterInt - 1);
          sessionCloseLockCounts_.put(session, counterDec);
        }
      }
    }
  }

  protected void setToBeClosed(Session session) {
    if (session != null) {
      synchronized (sessionsToBeClosed_) {
        sessionsToBeClosed_.add(session);
      }
    }
  }

  /**
   * Changes the user PIN for this token manager.
   * 
   * @param session
   *          the session to use
   * @param oldPIN
   *          the user PIN to use or <code>null</code> to use the configured one
   * @param newPIN
   *          the new PIN to set
   */
  public void setUserPIN(Session session, char[] oldPIN, char[] newPIN) {
    synchronized (slot_) {
      if (oldPIN == null) {
        oldPIN = getProvider().getUserPIN();
      }
      getProvider().getLoginManager().setUserPIN(this, session, oldPIN, newPIN);
    }
  }

  /**
   * Printable representation of this <code>TokenManager</code>.
   * 
   * @return a printable representation of this <code>TokenManager</code>
   */
  public String toString() {
    StringBuffer result = new StringBuffer(256);

    result.append(slot_);
    result.append(Constants.LINE_SEPARATOR);
    result.append("open sessions in session pool: ");
    // This count is sessions opened minus sessions successfully closed, whether they are pooled or
    // handed out.
    result.append(openSessions_);
    result.append(Constants.LINE_SEPARATOR);
    result.append("sessions opened in total: ");
    result.append(openedSessionsTotal_);

    return result.toString();
  }

  /**
   * This will wait for a slot event to happen. Only when a slot event happens relating to the slot of this token
   * manager the method will return.<br>
   * Less care for the return value of {@link Module#waitForSlotEvent(boolean, Object)} might lead to tight loop
   * spinning when the token, e.g., gets removed.
   */
  public void waitForSlotEvent() {
    try {
      // The first argument is dontBlock. The first loop consumes the events already pending and is
      // left through the TokenException (CKR_NO_EVENT) once there are none. After that, blocking
      // waits repeat until an event names this manager's slot.
      while (true) {
        // this should not block
        pkcs11module_.waitForSlotEvent(true, null);
        // it does not, so just consume any events.
      }
    } catch (TokenException ignored) {
      while (true) {
        Slot slot = pkcs11module_.waitForSlotEvent(false, null);
        // if we get an event, we cannot be sure if it is about our slot
        if (slot.equals(slot_)) {
          // the event is about our slot
          return;
        }
      }
    }
  }

  /**
   * Throws the given exception without it having to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so any Throwable, checked or not, leaves this method
    // unwrapped. The RuntimeException return type is never produced; it only lets callers write
    // "throw rethrow(t)" so the compiler treats that branch as ending there.
    throw (T) thrown;
  }
}
