package lordano.core.Ellipsometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Category;

import lordano.core.Store.DbManager;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;

/**
 * Class to help with linking layers & materials... All static stuff
 * 
 * @see lordano.core.Ellipsometry.Layer
 * @see lordano.core.Ellipsometry.Material
 * @see lordano.core.Ellipsometry.FilmStack
 */
public class LinkHelper {

	/** Log4j logger: used to output error and debug messages */
	private static Category logger = Category.getInstance("lordano.core.Ellipsometry.LinkHelper");

	/**
	 * Only static methods; no instances.
	 */
	private LinkHelper() {
	}

	// ****************** STATIC METHODS
	// =================================

	public static List getAllMaterialNames(FilmStack fs) {
		// A list with all names of all materials in all layers
		int numLayers = fs.getNumLayers();
		// Room for substrate and ambient on top of the layers; EMA constituents grow the list
		// beyond that.
		ArrayList names = new ArrayList(numLayers + 2);
		String text = "";

		// Get all sub materials too and prepend 'i_'

		// substrate
		Material substrate = fs.getSubstrate();
		text = "Substrate_" + substrate.getName();
		names.add(text);

		// EMA?
		if (substrate instanceof EMABase) {
			List subMaterials = ((EMABase) substrate).getMaterials();
			for (int i = 0; i < subMaterials.size(); i++) {
				names.add("Substrate_" + "C_"
						+ ((Material) subMaterials.get(i)).getName());
			}
		}

		// layers
		if (numLayers != 0) {
			for (int i = 0; i < numLayers; i++) {
				Material material = fs.getLayer(i).getMaterial();
				// Layers are numbered from 1. Example: two layers with layer 2 an EMA of A and B
				// give Substrate_S, 1_M, 2_E, 2_C_A, 2_C_B, Ambient_X.
				text = String.valueOf(i + 1) + "_" + material.getName();

				names.add(text);
				// EMA?
				if (material instanceof EMABase) {
					List subMaterials = ((EMABase) material)
							.getMaterials();
					for (int j = 0; j < subMaterials.size(); j++) {
						names.add(String.valueOf(i + 1) + "_"
								+ "C_" + ((Material) subMaterials.get(j)).getName());
					}
				}
			}
		}
		// ambient
		Material ambient = fs.getAmbient();
		text = "Ambient_" + ambient.getName();
		names.add(text);
		// EMA?
		if (ambient instanceof EMABase) {
			List subMaterials = ((EMABase) ambient).getMaterials();
			for (int i = 0; i < subMaterials.size(); i++) {
				names.add("Ambient_" + "C_"
						+ ((Material) subMaterials.get(i)).getName());
			}
		}

		return names;
	}

	/** All materials of the filmstack, including the constituents of EMA materials */
	public static List getAllMaterials(FilmStack fs) {
		int numLayers = fs.getNumLayers();
		// Same order as getAllMaterialNames: substrate, each layer in turn, ambient, each one
		// directly followed by its constituents when it is an EMA.
		ArrayList materials = new ArrayList(numLayers + 2);
		Material material = null;
		// Substrate
		Material substrate = fs.getSubstrate();
		materials.add(substrate);
		// Submaterials?
		if (substrate instanceof EMABase) {
			materials.addAll(((EMABase) substrate).getMaterials());
		}
		// Layers
		if (numLayers != 0) {
			for (int i = 0; i < numLayers; i++) {
				material = fs.getLayer(i).getMaterial();
				materials.add(material);
				// submaterials?
				if (material instanceof EMABase) {
					materials.addAll(((EMABase) material).getMaterials());
				}
			}
		}
		// Ambient
		Material ambient = fs.getAmbient();
		materials.add(ambient);
		// Submaterials?
		if (ambient instanceof EMABase) {
			materials.addAll(((EMABase) ambient).getMaterials());
		}
		return materials;
	}

	public static int getMaterialIndex(List allMaterials, Material material) {
		int index = -1;
		int length = allMaterials.size();
		for (int i = 0; i < length; i++) {
			// Compared by identity, so an equal but distinct material is not found; -1 when
			// absent.
			if (allMaterials.get(i) == material) {
				index = i;
				break;
			}
		}// for
		return index;
	}// method

	/** Finds and returns the indices of the materials that are master and linked... */
	public static int[] getMasterLinkMaterialsIndex(List allMaterials) {
		int index[] = null;
		int length = allMaterials.size();
		for (int i = 0; i < length; i++) {
			Material material = (Material) allMaterials.get(i);
			if (material.isMaster() && material.isLinked()) {
				// ArrayUtils.add on a null array starts a new one, so the result stays null, not
				// empty, when no material matches.
				index = ArrayUtils.add(index, i);
			}
		}// for
		return index;
	}// method

	/** Are there linked materials in this materials list? */
	public static boolean hasLinkedMaterials(List allMaterials) {
		// An empty list gives false.
		boolean hasLinkedMaterials = false;
		for (Iterator iter = allMaterials.iterator(); iter.hasNext();) {
			Material m = (Material) iter.next();
			if (m.isLinked()) {
				hasLinkedMaterials = true;
				break;
			}
		}
		return hasLinkedMaterials;
	}// method

	/** Find unlinked materials, return index of the materials */
	public static int[] getUnlinkedMaterialsIndex(List allMaterials) {
		int index[] = null;
		int length = allMaterials.size();
		for (int i = 0; i < length; i++) {
			if (!((Material) allMaterials.get(i)).isLinked()) {
				// Null, not an empty array, when every material is linked.
				index = ArrayUtils.add(index, i);
			}
		}
		return index;
	}// method

	/** Find unlinked layers */
	public static int[] getUnlinkedLayersIndex(FilmStack fs) {
		int[] retIndex = null;
		int numLayers = fs.getNumLayers();
		Layer layer = null;

		if (numLayers > 0) {
			for (int i = 0; i < numLayers; i++) {
				layer = fs.getLayer(i);
				if (!layer.isLinked()) {
					// Null when there are no layers or all are linked.
					retIndex = ArrayUtils.add(retIndex, i);
				}// if not linked
			}// for
		}// if numlayers > 0
		return retIndex;
	}// method

	/** Link all materials that match this one... */
	public static boolean linkAllMatchedMaterials(List allMaterials, Material material) {
		boolean gThrough = true;
		// Was any material linked to the master?
		boolean found = false;
		// find the master matching this material
		Material masterM = null;
		boolean newMaster = false;
		if (!material.isMaster()) {
			masterM = findMasterLinkMaterialMatch(allMaterials, material);
			if (masterM == null) {
				material.setLinked(true);
				material.setMaster(true);
				newMaster = true;
			} else {
				material = masterM;
				
			}
		}

		int numMaterials = allMaterials.size();
		if (material == null) {
			return false;
		}

		// Links made before an exception are kept; nothing is rolled back.
		try {
			for (int i = 0; i < numMaterials; i++) {
				Material mateA = (Material) allMaterials.get(i);
				// Materials that are already linked or master are skipped, so a material joins at
				// most one link group per call.
				if (!mateA.isMaster() && !mateA.isLinked()) {
					if (mateA.isConsistent(material)) {
						mateA.linkMaterials(material);
						found = true;
					}
				}
			}//for
		} catch (LordaNoException ex) {// rock bottom...
			logger.error("Problem linking", ex);
			gThrough = false;
			String[] message = new String[3];
			message[0] = ex.getId();
			message[1] = ex.getInfo();
			message[2] = ex.getMsg();
			Handler.instance().popMessage(message, "Problem linking materials", "warning");
		}//if exception
		// When no unlinked consistent material was linked, the master flags set above are
		// cleared again.
		if (gThrough && !found && newMaster && material != null) {
			material.setLinked(false);
			material.setMaster(false);
		}
		return gThrough;
	}// method

	/** Creates all possible links for the given layer */
	public static boolean linkAllLayers(FilmStack fs, Layer layer) {
		boolean gThrough = true;
		boolean found = false;
		int numLayers = fs.getNumLayers();

		Layer masterL = null;
		boolean newMaster = false;
		if (!layer.isMaster()) {
			masterL = findMasterLinkLayerMatch(fs, layer);
			if (masterL == null) {
				layer.setLinked(true);
				layer.setMaster(true);
				// The layer's material is flagged with the layer, and cleared with it again below
				// if nothing gets linked.
				layer.getMaterial().setLinked(true);
				layer.getMaterial().setMaster(true);
				newMaster = true;
			} else {// if not master layer replace layer with matching master layer
				layer = masterL;
			}// if not masterL
		}// if not is master

		if (layer == null)
			return false;
		try {
			Layer layerIt = null;
			if (numLayers != 0) {
				for (int i = 0; i < numLayers; i++) {
					layerIt = fs.getLayer(i);
					if (!layerIt.isLinked()) {
						if (!layerIt.isMaster()) {
							if (layerIt.isConsistent(layer)) {
								layerIt.linkLayers(layer);
								found = true;
							}
						}// if not master
					}// if not linked
				}// for
			}// if any layers
		} catch (LordaNoException ex) {// rock bottom
			gThrough = false;
			logger.error("Problem linking layers");
			String[] message = new String[3];
			message[0] = ex.getId();
			message[1] = ex.getInfo();
			message[2] = ex.getMsg();
			Handler.instance().popMessage(message, "Problem linking Layers",
					"warning");
		}

		if (gThrough && !found && newMaster && layer != null) {
			layer.setLinked(false);
			layer.setMaster(false);
			layer.getMaterial().setLinked(false);
			layer.getMaterial().setMaster(false);
		}
		return gThrough;
	}// method

	public static boolean unlinkMatchLayers(FilmStack fs, Layer layer) {
		boolean gThrough = true;
		Layer masterL = null;
		int numLayers = fs.getNumLayers();

		// With fewer than two layers nothing is unlinked and true is returned.
		if (numLayers > 1) {
			// Find the matching master if this layer is not a linked master itself
			if (!layer.isMaster() || !layer.isLinked())
				masterL = findMasterLinkLayerMatch(fs, layer);
			else
				masterL = layer;
			if (masterL != null) {
				Layer layerIt = null;
				for (int i = 0; i < numLayers; i++) {
					layerIt = fs.getLayer(i);
					// The loop stops at the first failed unlink, and the master then stays linked.
					if (layerIt.isLinked() && !layerIt.isMaster()) {
						if (layerIt.isConsistent(masterL)) {
							gThrough = layerIt.unlinkLayer();
						}// if matching layer
					}// if linked
					if (!gThrough)
						break;
				}// for
				// The result of the master's own unlinkLayer is not checked; its flags are cleared
				// in any case.
				if (gThrough) {// same as link approach
					masterL.unlinkLayer();
					masterL.setLinked(false);
					masterL.setMaster(false);
				}
			}// if MasterL found
		}// if several layers
		return gThrough;
	}// method

	/** Unlinks all materials consistent with the matching master, then the master itself */
	public static boolean unlinkMatchMaterials(List allMaterials, Material material) {
		boolean gThrough = true;
		// Could be that it is not linked on itself...
		if (!material.isMaster() || !material.isLinked())
			material = findMasterLinkMaterialMatch(allMaterials, material);

		if (material != null) {
			int length = allMaterials.size();
			Material mateI = null;
			for (int i = 0; i < length; i++) {
				mateI = (Material) allMaterials.get(i);
				if (!mateI.isMaster() && mateI.isLinked()) {
					if (mateI.isConsistent(material)) {
						gThrough = mateI.unlinkMaterial();
					}// if matching material
				}// if linked
			}// for

			if (material != null && gThrough) {
				material.unlinkMaterial();
				material.setLinked(false);
				material.setMaster(false);
			}// if
		} else
			gThrough = false;
		return gThrough;
	}// method

	/**
	 * Replaces a layer of the filmstack and restores the layer or material links it had.
	 * 
	 * @param fsSource
	 *            the filmstack in which the layer is replaced
	 * @param layerToClone
	 *            the new layer that you need to relink
	 * @param layerToRelinkIndex
	 *            index of the layer to replace
	 */
	public static boolean restoreLinks(
			FilmStack fsSource,
			Layer layerToClone,
			int layerToRelinkIndex) {
		
		boolean gThrough = true;
		try {
			Layer layerToRelink = fsSource.getLayer(layerToRelinkIndex);
			int i_ToRelinkMaterial = -1;
			// Layer related actions
			if (layerToRelink.isMaster()) {
				// 1. Find all layers linked
				int[] linkLayers = getLinkedLayersIndex(fsSource, layerToRelinkIndex);

				// 2. Now change the layer in the filmstack
				fsSource.changeLayer(layerToRelinkIndex, layerToClone);
				// master is now this layer
				layerToClone.setLinked(true);
				layerToClone.setMaster(true);

				// 3. Now redo the links, one by one
				restoreLayerLink(layerToRelinkIndex, fsSource, layerToRelinkIndex, linkLayers);
			}// if master
			// layer is partially linked
			else if (layerToRelink.isLinked()) {
				int i_MainLayer = findMasterLinkLayerMatchIndex(fsSource, layerToRelink);
				// Now change the layer in the filmstack, master remains the same
				fsSource.changeLayer(layerToRelinkIndex, layerToClone);

				if (i_MainLayer != -1)
					restoreLayerLink(layerToRelinkIndex, fsSource, i_MainLayer, getLinkedLayersIndex(fsSource, layerToRelinkIndex));
			}// else
			else {// layer is not linked, its material may still be, check submaterials if not itself
				Material tempMaterial = layerToRelink.getMaterial();
				// For an unlinked EMA, only the first linked constituent is relinked; further
				// linked constituents are not visited.
				if (!tempMaterial.isLinked() && tempMaterial instanceof EMABase) {
					int numSub = ((EMABase) tempMaterial).getNumConstituents();
					for (int i = 0; i < numSub; i++) {
						if (((EMABase) tempMaterial).getConstituent(i).isLinked()) {
							tempMaterial = ((EMABase) tempMaterial).getConstituent(i);
							break;
						}
					}// for
				}// if sub materials

				// if material is linked
				if (tempMaterial.isLinked()) {
					// Material of this layer needs to be relinked
					List allMaterials = getAllMaterials(fsSource);
					i_ToRelinkMaterial = getMaterialIndex(allMaterials, tempMaterial);
					if (i_ToRelinkMaterial != -1) {
						// relink this one to its mother
						// if master, re-apply to all
						if (tempMaterial.isMaster()) {
							// Get the linked materials before changing the layer
							int[] linkedMaterials = getLinkedMaterialsIndex(allMaterials, i_ToRelinkMaterial);

							// 2. change the layer, then relink allMaterials!
							fsSource.changeLayer(layerToRelinkIndex, layerToClone);
							allMaterials = getAllMaterials(fsSource);
							// Positions found before the change are reused on the recomputed list,
							// so the new layer's material must bring the same number of
							// constituents as the old one, or every later index points at a
							// different material.
							Material testM = (Material) allMaterials.get(i_ToRelinkMaterial);
							testM.setLinked(true);
							testM.setMaster(true);

							restoreMaterialLink(i_ToRelinkMaterial, allMaterials, i_ToRelinkMaterial, linkedMaterials);
						}// if master
						// if not master
						else {
							int i_MainMaterial2 = findMasterLinkMaterialMatchIndex(allMaterials, tempMaterial);
							// Now change the layer in the filmstack
							fsSource.changeLayer(layerToRelinkIndex, layerToClone);
							// Recompute allMaterials for the changed filmstack
							if (i_MainMaterial2 != -1) {
								allMaterials = getAllMaterials(fsSource);
								Material tempMaterial2 = (Material) allMaterials.get(i_MainMaterial2);
								restoreMaterialLink(i_ToRelinkMaterial, allMaterials, i_MainMaterial2, null);
							}// if
						}// if not master
					}// if to relink material
				}// linked
				else {// material is not linked
					// now change the layer, nobody needs to be relinked
					fsSource.changeLayer(layerToRelinkIndex, layerToClone);
				}
			}// material is not linked
		}// try
		catch (LordaNoException ex) {
			// Any exception, checked or not, ends the relink with false and a warning instead of
			// propagating.
			gThrough = false;
			logger.error("Problem relinking filmstack after the change", ex);
			String[] message = new String[4];
			message[0] = "Problem relinking filmstack after the change";
			message[1] = ex.getId();
			message[2] = ex.getInfo();
			message[3] = ex.getMsg();
			Handler.instance().popMessage(message, "Relink problem", "warning");
		} catch (Exception ex2) {
			gThrough = false;
			logger.error("Problem relinking filmstack after the change", ex2);
			String[] message = new String[2];
			message[0] = "Problem relinking filmstack after the change";
			message[1] = "Please check the log for details";
			Handler.instance().popMessage(message, "Relink problem", "warning");
		}//try-catch
		return gThrough;
	}// method

	/** For layers: relink mother & childs */
	public static void restoreLayerLink(
			int i_LayerToRelink,
			FilmStack fsNoLinks,
			int i_MotherLayer,
			int[] linkedLayers) {
		Layer layerToRelink = fsNoLinks.getLayer(i_LayerToRelink);
		try {
			// A master hands itself to every listed linked layer; any other layer is tied back to
			// the layer at i_MotherLayer.
			if (layerToRelink.isMaster()) {
				for (int j = 0; j < linkedLayers.length; j++) {
					fsNoLinks.getLayer(linkedLayers[j]).restoreLinkLayer(layerToRelink);

				}// for
			}// if master
			else {
				Layer mainLayer = fsNoLinks.getLayer(i_MotherLayer);
				// 3. let mother stitch up the links
				layerToRelink.restoreLinkLayer(mainLayer);
			}
		}// try
		catch (LordaNoException ex) {
			String[] message = new String[4];
			message[0] = "Problem relinking layer: " + String.valueOf(i_LayerToRelink) + "after modification";
			message[1] = ex.getId();
			message[2] = ex.getInfo();
			message[3] = ex.getMsg();
			Handler.instance().popMessage(message, "Problem relinking", "warning");
		} catch (Exception ex2) {
			logger.error("Problem relinking layer: " + String.valueOf(i_LayerToRelink) + "after modification", ex2);
			
			String[] message = new String[2];
			message[0] = "Problem relinking layer: " + String.valueOf(i_LayerToRelink) + "after modification";
			message[1] = "Please check log for details";
			Handler.instance().popMessage(message, "Problem relinking", "warning");
		}
	}// method

	/** for materials: relink mother & childs */
	public static void restoreMaterialLink(
			int i_MatToRelink,
			List allMaterials,
			int i_MainMaterial2,
			int[] linkedIndex) {
		Material mateToRelink = (Material) allMaterials.get(i_MatToRelink);
		try {
			if (mateToRelink.isMaster()) {
				// Each material listed in linkedIndex is relinked to mateToRelink; linkedIndex is
				// only read in this branch, so it may be null for a non-master.
				for (int j = 0; j < linkedIndex.length; j++) {
					Material master = (Material) allMaterials.get(linkedIndex[j]);
					
					master.reLinkMaterials(mateToRelink);
				}//for
			}//if master
			else{
				// A non-master is relinked to the material at i_MainMaterial2.
				Material master2 = (Material) allMaterials.get(i_MainMaterial2);
				mateToRelink.reLinkMaterials(master2);
			}
		}// try
		catch (LordaNoException ex) {
			String[] message = new String[4];
			message[0] = "Problem relinking material: " + mateToRelink.getName() + "after modification";
			message[1] = ex.getId();
			message[2] = ex.getInfo();
			message[3] = ex.getMsg();
			Handler.instance().popMessage(message, "Problem relinking", "warning");
		}// catch
		catch (Exception ex2) {
			logger.error("Problem relinking material: " + mateToRelink.getName()
					+ "after modification", ex2);
			String[] message = new String[2];
			message[0] = "Problem relinking material: " + mateToRelink.getName() + "after modification";
			message[1] = "Please check log for details";
			Handler.instance().popMessage(message, "Problem relinking", "warning");
		}
	}// method

	/**
	 * Restores layer links of the second filmstack following the links of the original
	 * filmstack
	 */
	public static void restoreLayerLinks(FilmStack orig, FilmStack comp) {
		int numLayers = orig.getNumLayers();
		Layer layerI = null;
		Layer layerJ = null;
		Layer masterLayerI = null;
		Layer masterLayerJ = null;

		// Links are copied by position, so comp must have at least as many layers as orig, in the
		// same order. Consistency is tested on the orig layers only.
		try {
			if (numLayers > 1) {
				for (int i = 0; i < numLayers; i++) {
					layerI = orig.getLayer(i);
					if (layerI.isLinked() && layerI.isMaster()) {
						masterLayerI = null;
						masterLayerI = comp.getLayer(i);
						masterLayerI.setMaster(true);
						masterLayerI.setLinked(true);
						// Link everything consistent with this layer
						for (int j = 0; j < numLayers; j++) {
							layerJ = orig.getLayer(j);
							// if linked but not master
							if (layerJ.isLinked() && !layerJ.isMaster()) {
								if (layerJ.isConsistent(layerI)) {
									masterLayerJ = null;
									masterLayerJ = comp.getLayer(j);
									masterLayerJ.linkLayers(masterLayerI);
								}// if matching layer
							}// if linked
						}// for
					}// if linked
				}// for
			}// if several layers
		}// try
		catch (LordaNoException ex) {
			logger.error("Problem restoring the links");
			String[] message = new String[4];
			message[0] = "Problem restoring layer links in the filmstack: " + orig.getName();
			message[1] = ex.getId();
			message[2] = ex.getInfo();
			message[3] = ex.getMsg();
			Handler.instance().popMessage(message, "Problem restoring links", "warning");
		}
	}// method

	/** Restores material links for filmstack 2 following the links of orig */
	public static void restoreMaterialLinks(FilmStack orig, FilmStack comp) {
		// Both lists come from getAllMaterials, so equal positions mean the same place in the two
		// filmstacks; comp must give at least as many materials as orig.
		List origMaterials = getAllMaterials(orig);
		List compMaterials = getAllMaterials(comp);

		Material origI = null;
		Material origJ = null;
		Material compI = null;
		Material compJ = null;

		int length = origMaterials.size();
		try {
			for (int i = 0; i < length; i++) {
				origI = (Material) origMaterials.get(i);
				if (origI.isMaster() && origI.isLinked()) {
					compI = (Material) compMaterials.get(i);
					if (!compI.isMaster())
						compI.setMaster(true);
					if (!compI.isLinked())
						compI.setLinked(true);
					for (int j = 0; j < length; j++) {
						origJ = (Material) origMaterials.get(j);
						// if match & not master
						if (!origJ.isMaster() && origJ.isLinked()) {
							if (origJ.isConsistent(origI)) {
								compJ = (Material) compMaterials.get(j);
								compJ.linkMaterials(compI);
							}// if match
						}// if not master and linked
					}// for j
				}// if master & linked
			}// for i
		}// try
		catch (LordaNoException ex) {
			logger.error("Problem restoring material links");
			String[] message = new String[4];
			message[0] = "Problem restoring material links in the filmstack: " + orig.getName();
			message[1] = ex.getId();
			message[2] = ex.getInfo();
			message[3] = ex.getMsg();
			Handler.instance().popMessage(message, "Proble materials restoring links", "warning");
		}// catch
	}// method

	/** Find the linked master consistent with the given material. Null if none */
	public static Material findMasterLinkMaterialMatch(List allMaterials, Material Me) {
		Material matchM = null;
		// A material that is already a linked master is its own match; otherwise the first
		// consistent linked master in list order is taken.
		if (Me.isMaster() && Me.isLinked()) {
			matchM = Me;
		} else {
			int numAllMaterials = allMaterials.size();
			for (int i = 0; i < numAllMaterials; i++) {
				Material materialToCheck = (Material) allMaterials.get(i);
				if (materialToCheck.isLinked() && materialToCheck.isMaster()) {
					if (materialToCheck.isConsistent(Me)) {
						matchM = materialToCheck;
						break;
					}
				}
			}// for
		}
		return matchM;
	}// method

	/**
	 * Unlike findMasterLinkMaterialMatch, a linked master is looked up in the list like any other
	 * material; -1 when none matches.
	 */
	public static int findMasterLinkMaterialMatchIndex(List allMaterials, Material Me) {
		int matchIndex = -1;
		int i_AllE = allMaterials.size();
		for (int i = 0; i < i_AllE; i++) {
			Material materialITest = (Material) allMaterials.get(i);
			if (materialITest.isLinked() && materialITest.isMaster()) {
				if (materialITest.isConsistent(Me)) {
					matchIndex = i;
					break;
				}
			}
		}
		return matchIndex;
	}// method

	/**
	 * Find the linked master layer consistent with the given layer. Null if none
	 */
	public static Layer findMasterLinkLayerMatch(FilmStack fs, Layer layer) {
		Layer retLayer = null;
		// A layer that is already a linked master is its own match; otherwise the first consistent
		// linked master in layer order.
		if (layer.isMaster() && layer.isLinked()) {
			retLayer = layer;
		} else {
			Layer layerI = null;
			int numLayers = fs.getNumLayers();
			for (int i = 0; i < numLayers; i++) {
				layerI = fs.getLayer(i);
				if (layerI.isLinked() && layerI.isMaster()) {
					if (layerI.isConsistent(layer)) {
						retLayer = layerI;
						break;
					}
				}
			}// for
		}
		return retLayer;
	}// method

	/**
	 * -1 when no consistent linked master exists.
	 */
	public static int findMasterLinkLayerMatchIndex(FilmStack fs, Layer layer) {
		int retIndex = -1;
		Layer layerI = null;
		int numLayers = fs.getNumLayers();
		for (int i = 0; i < numLayers; i++) {
			layerI = fs.getLayer(i);
			if (layerI.isLinked() && layerI.isMaster()) {
				if (layerI.isConsistent(layer)) {
					retIndex = i;
					break;
				}
			}
		}// for
		return retIndex;
	}// method

	/**
	 * The material at fromIndex is left out; null when no linked non-master is consistent with it.
	 */
	public static int[] getLinkedMaterialsIndex(List allMaterials, int fromIndex) {
		int[] retIndex = null;
		Material mI = null;
		int numLayers = allMaterials.size();
		Material currentMaterial = (Material) allMaterials.get(fromIndex);

		for (int i = 0; i < numLayers; i++) {
			if (i != fromIndex) {
				mI = (Material) allMaterials.get(i);
				if (mI.isLinked() && !mI.isMaster()) {
					if (mI.isConsistent(currentMaterial)) {
						if (retIndex == null) {
							retIndex = new int[1];
							retIndex[0] = i;
						} else {
							retIndex = ArrayUtils.add(retIndex, i);
						}
					}// if match
				}// if linked
			}// if not to itself
		}// for
		return retIndex;
	}// method

	public static int[] getLayerMasterIndex(FilmStack fs) {
		int[] retIndex = null;
		Layer layerI = null;
		int numLayers = fs.getNumLayers();
		// Null when there are fewer than two layers or no linked master.
		if (numLayers > 1) {
			for (int i = 0; i < numLayers; i++) {
				layerI = fs.getLayer(i);
				if (layerI.isMaster() && layerI.isLinked()) {
					if (retIndex == null) {
						retIndex = new int[1];
						retIndex[0] = i;
					} else {
						retIndex = ArrayUtils.add(retIndex, i);
					}
				}
			}// for
		}// if numLayers > 1
		return retIndex;
	}// method

	public static int[] getLinkedLayersIndex(FilmStack fs, int excludeI) {
		int[] retIndex = null;
		Layer layerI = null;
		int numLayers = fs.getNumLayers();
		// Null when there are fewer than two layers; the layer at excludeI is compared against but
		// never listed.
		if (numLayers > 1) {
			Layer layerToCheck = fs.getLayer(excludeI);
			for (int i = 0; i < numLayers; i++) {
				if (i != excludeI) {
					layerI = fs.getLayer(i);
					if (!layerI.isMaster() && layerI.isLinked()) {
						if (layerI.isConsistent(layerToCheck)) {
							if (retIndex == null) {
								retIndex = new int[1];
								retIndex[0] = i;
							} else {
								retIndex = ArrayUtils.add(retIndex, i);
							}
						}// if match
					}// if linked
				}// if not to itself
			}// for
		}// if numLayers > 1
		return retIndex;
	}// method

	/** Unlinks all linked layers and replaces each of them with a clone */
	public static void unlinkAllLayers(FilmStack fs) {
		int numLayers = fs.getNumLayers();
		if (numLayers > 0) {
			Layer layerI = null;

			for (int i = 0; i < numLayers; i++) {
				layerI = fs.getLayer(i);
				if (layerI.isLinked()) {
					// Flags are cleared before cloning; if cloning is not supported the layer
					// stays in place with its flags already cleared.
					layerI.setLinked(false);
					layerI.setMaster(false);
					try {
						Layer c = (Layer) layerI.clone();
						fs.changeLayer(i, c);
					}// try
					catch (CloneNotSupportedException ex) {
					}
				}// isLinked
			}// for
		}
	}// method

	/**
	 * Get all materials in the filmstack meanwhile goes through all fs in list to find a material
	 * identity. IMPORTANT: This only concerns material identity, not layer identity, i.e. same
	 * material is linked.
	 * 
	 * @return: list of all materials of the current fs w/ 'Name[FSname]' of identical materials in other fs
	 */
	public static List[] getLinkedMaterialsNames(FilmStack[] allFS) {
		ArrayList[] allNames = new ArrayList[allFS.length];
		List[] materialNames = new ArrayList[allFS.length];
		List[] allMaterials = new ArrayList[allFS.length];
		// Get names & materials from each filmstack
		for (int i = 0; i < allFS.length; i++) {
			materialNames[i] = getAllMaterialNames(allFS[i]);
			allMaterials[i] = getAllMaterials(allFS[i]);
			allNames[i] = new ArrayList();

		}
		for (int i = 0; i < allMaterials.length; i++) {
			int numCurrenMaterials = allMaterials[i].size();
			// Do for each material in current fs
			for (int j = 0; j < numCurrenMaterials; j++) {
				Material material = (Material) allMaterials[i].get(j);
				// This relies on getAllMaterialNames and getAllMaterials listing the same
				// filmstack in the same order, so position j names material j.
				String[] name = {
					(String) materialNames[i].get(j)
				};
				for (int k = 0; k < allMaterials.length; k++) {
					if (k != i) {
						int numThisMaterials = allMaterials[k].size();
						for (int l = 0; l < numThisMaterials; l++) {
							// Identity, not equality: only the very same Material object shared by
							// two filmstacks counts as linked. Example: the entry becomes {"2_A",
							// "1_A[Other]"} when material A is layer 2 here and layer 1 of
							// filmstack Other.
							if (material == allMaterials[k].get(l)) {
								name = (String[]) ArrayUtils.add(
										name,
										(String) materialNames[k].get(l)
												+ "["
												+ allFS[k].getName()
												+ "]");
							}// if
						}//for l
					}//if k is not i
				}//for k
				// Each entry is a String[]: the material's own name first, then one
				// "name[filmstack]" per occurrence in another filmstack.
				allNames[i].add(name);
			}//for j
		}
		return allNames;
	}// method

	public static List[] getLinkedLayersNames(FilmStack[] allFS) {
		ArrayList[] allNames = new ArrayList[allFS.length];
		Layer layer = null;
		for (int i = 0; i < allFS.length; i++) {
			allNames[i] = new ArrayList();

		}
		for (int i = 0; i < allFS.length; i++) {
			int numCurrenLayers = allFS[i].getNumLayers();
			if (numCurrenLayers != 0) {
				// Do for each layer in current fs
				for (int j = 0; j < numCurrenLayers; j++) {
					layer = allFS[i].getLayer(j);
					// Layer names carry only the position, numbered from 1, e.g. "2_Layer"; shared
					// layers add "1_Layer[Other]".
					String[] name = {
						String.valueOf(j + 1) + "_Layer"
					};
					for (int k = 0; k < allFS.length; k++) {
						if (k != i) {
							int numThisLayers = allFS[k].getNumLayers();
							if (numThisLayers != 0) {
								for (int l = 0; l < numThisLayers; l++) {
									// Identity comparison: only the same Layer object in two
									// filmstacks counts.
									if (layer == allFS[k].getLayer(l)) {
										name = (String[]) ArrayUtils.add(
												name,
												String.valueOf(l + 1)
														+ "_Layer"
														+ "["
														+ allFS[k].getName()
														+ "]");
									}// if
								}//for l
							}//if any layers
						}//if k is not i
					}//for k
					allNames[i].add(name);
				}//for j
			}// if numlayers
		}
		return allNames;
	}// method

	public static void main(String[] args) {
		Handler.instance().configureLog();
		int index = 1;
		FilmStack myFS = (FilmStack) DbManager.instance().getItem("Filmstack", "ONONO_test");

		Layer lLink = myFS.getLayer(index);
		// Manual check: links the second layer and expects the fourth to be linked to it, also
		// after cloning.
		boolean gThrough = linkAllLayers(myFS, lLink);
		logger.info("Tried Link layers: true =" + Boolean.toString(gThrough));

		boolean match = lLink.isLinkedTo(myFS.getLayer(3));
		logger.info("Layers are linked: true=" + Boolean.toString(match));
		logger.info("Try to clone filmstack...");

		try {
			FilmStack fsClone = (FilmStack) myFS.clone();
			match = fsClone.getLayer(1).isLinkedTo(fsClone.getLayer(3));
			logger.info("Layers 1 and 3 remain linked in the clone: true= "
					+ Boolean.toString(match));
			match = fsClone.equals(myFS);
			logger.info("Cloned flm equals original: true="
					+ Boolean.toString(match));
		} catch (Exception ex) {
			logger.error("Problem cloning", ex);
		}
	}// main
}// class
