/*
 * Holds constant field lists and two enums naming the space modules and their system fields. The
 * enums carry string predicates that compare a module name against the enum constants. The
 * predicates match exact names only, so a null or differently cased name matches no module.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Names of the space (facilities) modules and of their system fields.
 */
public class SpaceConstants
{
    /** Fields of a space that its metainfo leaves out. */
    public static final List<String> SPACE_FIELDS_NOT_IN_METAINFO = Arrays.asList("space_roompartition", "partition_capacity");
    /** Fields that only rooms have. */
    public static final List<String> SPACE_ROOM_FIELDS = Arrays.asList("total_capacity", "occupied_capacity", "is_floating_capacity", "partition_capacity");
    /** Capacity fields of a space. */
    public static final List<String> SPACE_CAPACITY_FIELDS = Arrays.asList("total_capacity", "occupied_capacity");
    /** Fields that the history filter does not offer. */
    public static final List<String> HISTORY_FILTER_EXCLUDED_FIELDS = Arrays.asList("id", "created_by", "created_time", "last_updated_by", "last_updated_time");

    private SpaceConstants()
    {
    }

    /** The space modules: the hierarchy campus, building (or other structure), floor, room, room partition. */
    public enum SpaceDefaultModules
    {
        /**
         * The constant names are the module names themselves, so name() and getName() give the
         * strings the predicates compare against.
         */
        space, space_campus, space_building, space_structure, space_nonbuilding, space_floor, space_room, space_roompartition;

        public String getName()
        {
            return name();
        }

        public static List<String> getSystemModules()
        {
            // Lists every constant in declaration order, from space to space_roompartition. The
            // list is written out by hand, so a new constant must also be added here to count as a
            // system module.
            return Arrays.asList(space.name(), space_campus.name(), space_building.name(), space_structure.name(), space_nonbuilding.name(), space_floor.name(), space_room.name(), space_roompartition.name());
        }

        public static boolean isCampusModule(String name)
        {
            return space_campus.name().equals(name);
        }

        public static boolean isBuildingModule(String name)
        {
            return space_building.name().equals(name);
        }

        public static boolean isNonBuildingModule(String name)
        {
            return space_nonbuilding.name().equals(name);
        }

        /** A structure is a building or a structure other than a building. */
        public static boolean isStructureModule(String name)
        {
            // True for space_structure, space_building and space_nonbuilding.
            return space_structure.name().equals(name) || isBuildingModule(name) || isNonBuildingModule(name);
        }

        public static boolean isFloorModule(String name)
        {
            return space_floor.name().equals(name);
        }

        public static boolean isRoomModule(String name)
        {
            return space_room.name().equals(name);
        }

        public static boolean isPartitionModule(String name)
        {
            return space_roompartition.name().equals(name);
        }

        /** Modules whose value the spaces under them take over: campus, structure, floor, room. */
        public static boolean isInheritableModule(String name)
        {
            // False for space and space_roompartition; every other module name in the enum gives
            // true.
            return isCampusModule(name) || isStructureModule(name) || isFloorModule(name) || isRoomModule(name);
        }
    }

    /** System fields of the space modules. */
    public enum SpaceDynamicSystemFields
    {
        /**
         * As with the modules, each constant's name is the field's key.
         */
        site, department, building_type, is_floating_capacity, partition_capacity;

        public String getName()
        {
            return name();
        }
    }
}
