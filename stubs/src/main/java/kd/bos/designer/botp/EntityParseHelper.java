// Stand-in for the kd.bos host: an entity's fields as a tree (for the field picker) and field paths resolved.
// A node's id is the field path ("org", "org.number", "entryentity.yrpg_qty"); its text is the full caption.
// Captions come from an entity's metadata key "captions" {"<field>": "<caption>"}, else the field key.
package kd.bos.designer.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.standin.Meta;

public class EntityParseHelper {

	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		MainEntityType type = parameter.getMainType();
		TreeNode root = new TreeNode("", type.getName(), caption(type.getName(), type.getName()));
		addNodes(root, type, "", type.getName(), parameter, true);
		return root;
	}

	private static void addNodes(TreeNode node, DynamicObjectType type, String prefix, String entity, BillTreeBuildParameter parameter,
			boolean expandRefs) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (parameter.getForbidRefPropFieldTypes().contains(p.getClass()) || "seq".equals(p.getName())) {
				continue;
			}
			String path = prefix + p.getName();
			TreeNode child = new TreeNode(node.getId(), path, fullCaption(node, entity, p.getName()));
			node.addChild(child);
			if (p instanceof EntryProp) {
				addNodes(child, ((DynamicCollectionProperty) p).getItemType(), path + ".", entity, parameter, true);
			} else if (p instanceof BasedataProp && expandRefs && Meta.exists(((BasedataProp) p).getBaseEntityId())) {
				String ref = ((BasedataProp) p).getBaseEntityId();
				addNodes(child, Meta.type(ref), path + ".", ref, parameter, false);
			}
		}
	}

	private static String fullCaption(TreeNode parent, String entity, String field) {
		String own = caption(entity, field);
		return parent.getParentid().isEmpty() ? own : parent.getText() + "." + own;
	}

	/** The properties along a field path, by path segment: entries, references, then the field. */
	public static Map<String, IDataEntityProperty> findPropertys(MainEntityType mainType, String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		DynamicObjectType type = mainType;
		for (String segment : fullPropName.split("\\.")) {
			IDataEntityProperty p = type == null ? null : type == mainType && props.isEmpty() ? mainType.findProperty(segment)
					: type.getProperty(segment);
			props.put(segment, p);
			type = p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) ? ((DynamicCollectionProperty) p).getItemType()
					: p instanceof BasedataProp ? Meta.type(((BasedataProp) p).getBaseEntityId()) : null;
		}
		return props;
	}

	/** The captions along a field path joined by "." (e.g. "Entry.Material.Number"). */
	public static String buildPropFullCaption(MainEntityType mainType, String fullPropName) {
		StringBuilder sb = new StringBuilder();
		String entity = mainType.getName();
		for (Map.Entry<String, IDataEntityProperty> e : findPropertys(mainType, fullPropName).entrySet()) {
			sb.append(sb.length() == 0 ? "" : ".").append(caption(entity, e.getKey()));
			if (e.getValue() instanceof BasedataProp) {
				entity = ((BasedataProp) e.getValue()).getBaseEntityId();
			}
		}
		return sb.toString();
	}

	private static String caption(String entity, String field) {
		JSONObject def = Meta.raw(entity);
		JSONObject captions = def == null ? null : def.getJSONObject("captions");
		String c = captions == null ? null : captions.getString(field);
		return c == null ? field : c;
	}
}
