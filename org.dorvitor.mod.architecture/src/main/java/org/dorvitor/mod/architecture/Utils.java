package org.dorvitor.mod.architecture;

import java.util.concurrent.atomic.AtomicLong;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.RepresentationReferences;

public class Utils
  {
  private static final AtomicLong sNextId = new AtomicLong();

  /**
   * Returns an id that no earlier call in this process returned.
   */
  public static String getUniqueId()
    {
    // The counter is incremented before use, so ids start at "1". Base 36 keeps them short; for
    // example, the 100th call gives "2s".
    return Long.toString(sNextId.incrementAndGet(), 36);
    }

  /**
   * Returns the hash of the first endpoint whose declarations name the representation with the
   * given hash, or null when none does.
   */
  public static String findOriginatingPhysicalEndpoint(String aRepresentationHash, IRepDeployedModules aModules)
    {
    String[] refs = new RepresentationReferences(aModules).getReferencesTo(aRepresentationHash);
    // Only the first reference is used, even when several endpoints name the representation.
    return refs == null ? null : refs[0];
    }
  }
