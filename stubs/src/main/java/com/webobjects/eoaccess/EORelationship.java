// Stand-in for WebObjects 5's com.webobjects.eoaccess.EORelationship: a to-one or to-many link between entities, plain (joins) or flattened (definition).
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOClassDescription;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class EORelationship {

	public static final int InnerJoin = 0;
	public static final int FullOuterJoin = 1;
	public static final int LeftOuterJoin = 2;
	public static final int RightOuterJoin = 3;

	private static final String[] _JoinSemanticNames = { "EOInnerJoin", "EOFullOuterJoin", "EOLeftOuterJoin", "EORightOuterJoin" };

	private String _name;
	private EOEntity _entity;
	private EOEntity _destination;
	private String _destinationName;
	private boolean _toMany;
	private NSMutableArray _joins = new NSMutableArray();
	private NSArray _joinPlists;	// joins read from a property list, resolved once the destination is known
	private String _definition;
	private int _joinSemantic = InnerJoin;
	private int _deleteRule = EOClassDescription.DeleteRuleNullify;
	private boolean _ownsDestination;
	private boolean _propagatesPrimaryKey;
	private int _numberOfToManyFaultsToBatchFetch;
	private NSDictionary _userInfo;

	public EORelationship() {
	}

	/** Reads a relationship from its EOModeler property list; owner is the source entity. */
	public EORelationship(NSDictionary plist, EOEntity owner) {
		_entity = owner;
		_name = (String) plist.objectForKey("name");
		_destinationName = (String) plist.objectForKey("destination");
		_toMany = EOEntity._boolValue(plist.objectForKey("isToMany"));
		_definition = (String) plist.objectForKey("definition");
		if (_definition != null && _definition.length() == 0) {
			_definition = null;
		}
		_joinPlists = (NSArray) plist.objectForKey("joins");
		String semantic = (String) plist.objectForKey("joinSemantic");
		for (int i = 0; i < _JoinSemanticNames.length; i++) {
			if (_JoinSemanticNames[i].equals(semantic)) {
				_joinSemantic = i;
			}
		}
		_deleteRule = _deleteRuleForName((String) plist.objectForKey("deleteRule"));
		_ownsDestination = EOEntity._boolValue(plist.objectForKey("ownsDestination"));
		_propagatesPrimaryKey = EOEntity._boolValue(plist.objectForKey("propagatesPrimaryKey"));
		_numberOfToManyFaultsToBatchFetch = EOEntity._intValue(plist.objectForKey("numberOfToManyFaultsToBatchFetch"), 0);
		_userInfo = (NSDictionary) plist.objectForKey("userInfo");
	}

	/** Resolves the destination entity and the joins, when they can be found already. */
	public void awakeWithPropertyList(NSDictionary plist) {
		if (_definition == null && destinationEntity() != null) {
			joins();
		}
	}

	public void encodeIntoPropertyList(NSMutableDictionary plist) {
		plist.setObjectForKey(_name, "name");
		if (_definition != null) {
			plist.setObjectForKey(_definition, "definition");
		} else {
			EOEntity destination = destinationEntity();
			String destinationName = destination != null ? destination.name() : _destinationName;
			if (destinationName != null) {
				plist.setObjectForKey(destinationName, "destination");
			}
			plist.setObjectForKey(_toMany ? "Y" : "N", "isToMany");
			NSMutableArray joinPlists = new NSMutableArray();
			NSArray joins = joins();
			for (int i = 0; i < joins.count(); i++) {
				EOJoin join = (EOJoin) joins.objectAtIndex(i);
				NSMutableDictionary joinPlist = new NSMutableDictionary();
				joinPlist.setObjectForKey(join.sourceAttribute().name(), "sourceAttribute");
				joinPlist.setObjectForKey(join.destinationAttribute().name(), "destinationAttribute");
				joinPlists.addObject(joinPlist);
			}
			plist.setObjectForKey(joinPlists, "joins");
		}
		plist.setObjectForKey(_JoinSemanticNames[_joinSemantic], "joinSemantic");
		plist.setObjectForKey(_deleteRuleName(_deleteRule), "deleteRule");
		if (_ownsDestination) plist.setObjectForKey("Y", "ownsDestination");
		if (_propagatesPrimaryKey) plist.setObjectForKey("Y", "propagatesPrimaryKey");
		if (_numberOfToManyFaultsToBatchFetch != 0) plist.setObjectForKey(Integer.valueOf(_numberOfToManyFaultsToBatchFetch), "numberOfToManyFaultsToBatchFetch");
		if (_userInfo != null) plist.setObjectForKey(_userInfo, "userInfo");
	}

	public String name() { return _name; }
	public void setName(String name) { _name = name; }
	public EOEntity entity() { return _entity; }
	public void setEntity(EOEntity entity) { _entity = entity; }
	public int joinSemantic() { return _joinSemantic; }
	public void setJoinSemantic(int joinSemantic) { _joinSemantic = joinSemantic; }
	public int deleteRule() { return _deleteRule; }
	public boolean ownsDestination() { return _ownsDestination; }
	public void setOwnsDestination(boolean flag) { _ownsDestination = flag; }
	public boolean propagatesPrimaryKey() { return _propagatesPrimaryKey; }
	public void setPropagatesPrimaryKey(boolean flag) { _propagatesPrimaryKey = flag; }
	public int numberOfToManyFaultsToBatchFetch() { return _numberOfToManyFaultsToBatchFetch; }
	public NSDictionary userInfo() { return _userInfo; }
	public void setUserInfo(NSDictionary userInfo) { _userInfo = userInfo; }
	public void setToMany(boolean flag) { _toMany = flag; }
	public String definition() { return _definition; }
	public boolean isFlattened() { return _definition != null; }

	public void setDefinition(String definition) {
		_definition = (definition == null || definition.length() == 0) ? null : definition;
	}

	/** For a flattened relationship: true if any component is to-many. */
	public boolean isToMany() {
		if (_definition == null) {
			return _toMany;
		}
		NSArray components = componentRelationships();
		for (int i = 0; i < components.count(); i++) {
			if (((EORelationship) components.objectAtIndex(i)).isToMany()) {
				return true;
			}
		}
		return false;
	}

	/** The destination: the last component's for a flattened relationship, else the named one or that of the joins. */
	public EOEntity destinationEntity() {
		if (_definition != null) {
			NSArray components = componentRelationships();
			return ((EORelationship) components.objectAtIndex(components.count() - 1)).destinationEntity();
		}
		if (_destination == null && _destinationName != null && _entity != null) {
			_destination = _entity._entityNamedNearby(_destinationName);
		}
		if (_destination == null && _joins.count() > 0) {
			EOAttribute attribute = ((EOJoin) _joins.objectAtIndex(0)).destinationAttribute();
			return attribute == null ? null : attribute.entity();
		}
		return _destination;
	}

	/** The relationships a flattened relationship goes through, null for a plain one. */
	public NSArray componentRelationships() {
		if (_definition == null) {
			return null;
		}
		NSMutableArray components = new NSMutableArray();
		EOEntity entity = _entity;
		String[] names = _definition.split("\\.");
		for (int i = 0; i < names.length; i++) {
			EORelationship component = entity == null ? null : entity.relationshipNamed(names[i]);
			if (component == null) {
				throw new IllegalStateException("Relationship " + _name + " of " + (_entity == null ? null : _entity.name()) + ": cannot resolve '" + names[i] + "' of definition " + _definition);
			}
			components.addObject(component);
			entity = component.destinationEntity();
		}
		return components;
	}

	/** The joins (EOJoin); empty for a flattened relationship. */
	public NSArray joins() {
		if (_definition != null) {
			return new NSArray();
		}
		if (_joinPlists != null) {
			EOEntity destination = destinationEntity();
			if (destination == null) {
				throw new IllegalStateException("Relationship " + _name + " of " + (_entity == null ? null : _entity.name()) + ": destination entity " + _destinationName + " not found");
			}
			NSMutableArray joins = new NSMutableArray();
			for (int i = 0; i < _joinPlists.count(); i++) {
				NSDictionary joinPlist = (NSDictionary) _joinPlists.objectAtIndex(i);
				String sourceName = (String) joinPlist.objectForKey("sourceAttribute");
				String destinationName = (String) joinPlist.objectForKey("destinationAttribute");
				EOAttribute source = _entity.attributeNamed(sourceName);
				EOAttribute dest = destination.attributeNamed(destinationName);
				if (source == null || dest == null) {
					throw new IllegalStateException("Relationship " + _name + " of " + _entity.name() + ": join " + sourceName + " -> " + destination.name() + "." + destinationName + " names a missing attribute");
				}
				joins.addObject(new EOJoin(source, dest));
			}
			_joins.addObjectsFromArray(joins);
			_joinPlists = null;
		}
		return _joins.immutableClone();
	}

	public void addJoin(EOJoin join) {
		joins();
		_joins.addObject(join);
	}

	public NSArray sourceAttributes() {
		if (_definition != null) {
			return ((EORelationship) componentRelationships().objectAtIndex(0)).sourceAttributes();
		}
		NSArray joins = joins();
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < joins.count(); i++) {
			result.addObject(((EOJoin) joins.objectAtIndex(i)).sourceAttribute());
		}
		return result;
	}

	public NSArray destinationAttributes() {
		if (_definition != null) {
			NSArray components = componentRelationships();
			return ((EORelationship) components.objectAtIndex(components.count() - 1)).destinationAttributes();
		}
		NSArray joins = joins();
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < joins.count(); i++) {
			result.addObject(((EOJoin) joins.objectAtIndex(i)).destinationAttribute());
		}
		return result;
	}

	/**
	 * The relationship of the destination entity (or one of its parents) with the same joins reversed, whose
	 * destination is this relationship's entity or one of its parents; null when there is none or this one is flattened.
	 */
	public EORelationship inverseRelationship() {
		if (_definition != null || _entity == null) {
			return null;
		}
		NSArray joins = joins();
		if (joins.count() == 0) {
			return null;
		}
		for (EOEntity candidateEntity = destinationEntity(); candidateEntity != null; candidateEntity = candidateEntity.parentEntity()) {
			NSArray relationships = candidateEntity.relationships();
			for (int i = 0; i < relationships.count(); i++) {
				EORelationship candidate = (EORelationship) relationships.objectAtIndex(i);
				if (candidate != this && candidate.definition() == null && _isEntityOrParent(candidate.destinationEntity(), _entity)
					&& _joinsAreReversed(joins, candidate.joins())) {
					return candidate;
				}
			}
		}
		return null;
	}

	/** The inverse relationship, created (not as a class property) on the destination entity when there is none. */
	public EORelationship anyInverseRelationship() {
		EORelationship inverse = inverseRelationship();
		if (inverse != null || _definition != null) {
			return inverse;
		}
		EOEntity destination = destinationEntity();
		NSArray joins = joins();
		inverse = new EORelationship();
		String name = "_eofInv_" + _entity.name() + "_" + _name;
		while (destination.relationshipNamed(name) != null) {
			name = name + "_";
		}
		inverse.setName(name);
		inverse.setEntity(destination);
		inverse.setJoinSemantic(_joinSemantic);
		for (int i = 0; i < joins.count(); i++) {
			EOJoin join = (EOJoin) joins.objectAtIndex(i);
			inverse.addJoin(new EOJoin(join.destinationAttribute(), join.sourceAttribute()));
		}
		inverse._destination = _entity;
		// to-one when it points at the whole primary key of this entity, to-many otherwise
		NSArray keys = _entity.primaryKeyAttributes();
		NSArray inverseDestinationAttributes = inverse.destinationAttributes();
		boolean toOne = keys.count() > 0 && keys.count() == inverseDestinationAttributes.count();
		for (int i = 0; toOne && i < keys.count(); i++) {
			if (inverseDestinationAttributes.indexOfIdenticalObject(keys.objectAtIndex(i)) < 0) {
				toOne = false;
			}
		}
		inverse.setToMany(!toOne);
		destination.addRelationship(inverse);
		NSMutableArray classProperties = new NSMutableArray(destination.classProperties());
		classProperties.removeObject(inverse);
		destination.setClassProperties(classProperties);
		return inverse;
	}

	private static boolean _isEntityOrParent(EOEntity candidate, EOEntity entity) {
		for (EOEntity e = entity; e != null; e = e.parentEntity()) {
			if (e == candidate) {
				return true;
			}
		}
		return false;
	}

	private static boolean _joinsAreReversed(NSArray joins, NSArray otherJoins) {
		if (joins.count() != otherJoins.count()) {
			return false;
		}
		for (int i = 0; i < joins.count(); i++) {
			EOJoin join = (EOJoin) joins.objectAtIndex(i);
			boolean found = false;
			for (int j = 0; j < otherJoins.count() && !found; j++) {
				EOJoin other = (EOJoin) otherJoins.objectAtIndex(j);
				found = join.sourceAttribute().name().equals(other.destinationAttribute().name())
					&& join.destinationAttribute().name().equals(other.sourceAttribute().name());
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static int _deleteRuleForName(String name) {
		if ("EODeleteRuleCascade".equals(name)) return EOClassDescription.DeleteRuleCascade;
		if ("EODeleteRuleDeny".equals(name)) return EOClassDescription.DeleteRuleDeny;
		if ("EODeleteRuleNoAction".equals(name)) return EOClassDescription.DeleteRuleNoAction;
		return EOClassDescription.DeleteRuleNullify;
	}

	private static String _deleteRuleName(int rule) {
		if (rule == EOClassDescription.DeleteRuleCascade) return "EODeleteRuleCascade";
		if (rule == EOClassDescription.DeleteRuleDeny) return "EODeleteRuleDeny";
		if (rule == EOClassDescription.DeleteRuleNoAction) return "EODeleteRuleNoAction";
		return "EODeleteRuleNullify";
	}

	public String toString() {
		return "<EORelationship " + (_entity == null ? null : _entity.name()) + "." + _name + ">";
	}
}
