package org.dorvitor.mod.architecture;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IHDSNodeList;

/**
 * The space explorer's configuration: the views that can show an entity of a given type.
 */
public interface ISERep
  {
  IHDSNodeList getViewsFor(String aType);

  /**
   * Issues the request of the view with this id for the entity hash, in the caller's context.
   */
  INKFResponseReadOnly generateView(String aViewId, String aHash, INKFRequestContext aContext) throws Exception;
  }
