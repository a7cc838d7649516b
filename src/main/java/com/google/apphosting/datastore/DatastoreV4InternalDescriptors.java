/*
 * Builds a protobuf file descriptor for a datastore schema when the class is first initialized,
 * and publishes it through one static field. The static initializer passes the embedded serialized
 * descriptor, this class, and the names of two dependency descriptor classes with their matching
 * proto paths to the protobuf runtime. The runtime parses the bytes, links them against those
 * dependencies and hands the finished descriptor to a callback, and that callback is what stores
 * it. Code that reads the field causes the JVM to run the initializer first, so callers need no
 * explicit setup step.
 */
package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors;
import com.google.appengine.repackaged.com.google.protobuf.ExtensionRegistry;

/**
 * Holder class with no instance members; all of its work happens in the static initializer below,
 * and other code only reads the static descriptor field it fills in.
 */
public class DatastoreV4InternalDescriptors
{
  /**
   * Public, static and not final, because it is written from inside the assigner callback rather
   * than directly by the initializer. It stays null until the runtime calls that callback. Any
   * access from outside this class first triggers class initialization, so a reader sees the built
   * descriptor unless initialization threw.
   */
  public static Descriptors.FileDescriptor descriptor;
  /**
   * Runs once per class loader, on first active use of the class. If anything here throws, the JVM
   * wraps the exception in ExceptionInInitializerError, and every later attempt to use the class
   * in that loader fails with NoClassDefFoundError instead of retrying.
   */
  static
  {
    // Serialized FileDescriptorProto of apphosting/datastore/datastore_v4.proto
    String[] descriptorData =
    {
        "\n\'apphosting/datastore/datastore_v4.proto\022\027apphosting.datast" +
        "ore.v4\032$apphosting/datastore/entity_v4.p" +
        "roto\032 storage/onestore/v3/entity.proto\"\223\002\n\bMutati" +
        "on\022/\n\006upsert\030\001 \003(\0132\037.apphosting.datastor" +
        "e.v4.Entity\022/\n\006update\030\002 \003(\0132\037.apphosting" +
        ".datastore.v4.Entity\022/\n\006insert\030\003 \003(\0132\037.a" +
        "pphosting.datastore.v4.Entity\0227\n\016insert_" +
        "auto_id\030\004 \003(\0132\037.apphosting.datastore.v4.E" +
        "ntity\022,\n\006delete\030\005 \003(\0132\034.apphosting.datas" +
        "tore.v4.Key\022\r\n\005force\030\006 \001(\b\"a\n\016MutationRe" +
        "sult\022\025\n\rindex_updates\030\001 \002(\005\0228\n\022insert_au" +
        "to_id_key\030\002 \003(\0132\034.apphosting.datastore.v4" +
        ".Key\"u\n\014EntityResult\022/\n\006entity\030\001 \002(\0132\037.a" +
        "pphosting.datastore.v4.Entity\"4\n\nResultT" +
        "ype\022\b\n\004FULL\020\001\022\016\n\nPROJECTION\020\002\022\f\n\bKEY_ONL" +
        "Y\020\003\"\361\002\n\005Query\022?\n\nprojection\030\002 \003(\0132+.apph" +
        "osting.datastore.v4.PropertyExpression\0225" +
        "\n\004kind\030\003 \003(\0132\'.apphosting.datastore.v4.K" +
        "indExpression\022/\n\006filter\030\004 \001(\0132\037.apphostin" +
        "g.datastore.v4.Filter\0225\n\005order\030\005 \003(\0132&.a" +
        "pphosting.datastore.v4.PropertyOrder\022<\n\b" +
        "group_by\030\006 \003(\0132*.apphosting.datastore.v4." +
        "PropertyReference\022\024\n\014start_cursor\030\007 \001(\f\022\022" +
        "\n\nend_cursor\030\b \001(\f\022\021\n\006offset\030\n \001(\005:\0010\022\r" +
        "\n\005limit\030\013 \001(\005\"\036\n\016KindExpression\022\f\n\004name\030" +
        "\001 \002(\t\"!\n\021PropertyReference\022\f\n\004name\030\002 \002(\t" +
        "\"\323\001\n\022PropertyExpression\022<\n\bproperty\030\001 \002(" +
        "\0132*.apphosting.datastore.v4.PropertyRefe" +
        "rence\022]\n\024aggregation_function\030\002 \001(\0162?.app" +
        "hosting.datastore.v4.PropertyExpression." +
        "AggregationFunction\" \n\023AggregationFuncti" +
        "on\022\t\n\005FIRST\020\001\"\311\001\n\rPropertyOrder\022<\n\bprope" +
        "rty\030\001 \002(\0132*.apphosting.datastore.v4.Prope" +
        "rtyReference\022N\n\tdirection\030\002 \001(\01620.apphos" +
        "ting.datastore.v4.PropertyOrder.Direction" +
        ":\tASCENDING\"*\n\tDirection\022\r\n\tASCENDING\020\001" +
        "\022\016\n\nDESCENDING\020\002\"\216\001\n\006Filter\022B\n\020composite" +
        "_filter\030\001 \001(\0132(.apphosting.datastore.v4.C" +
        "ompositeFilter\022@\n\017property_filter\030\002 \001(\0132\'" +
        ".apphosting.datastore.v4.PropertyFilter\"\234" +
        "\001\n\017CompositeFilter\022C\n\boperator\030\001 \002(\01621.a" +
        "pphosting.datastore.v4.CompositeFilter.O" +
        "perator\022/\n\006filter\030\002 \003(\0132\037.apphosting.dat" +
        "astore.v4.Filter\"\023\n\bOperator\022\007\n\003AND\020\001\"\276\002\n" +
        "\016PropertyFilter\022<\n\bproperty\030\001 \002(\0132*.apph" +
        "osting.datastore.v4.PropertyReference\022B\n" +
        "\boperator\030\002 \002(\01620.apphosting.datastore.v4" +
        ".PropertyFilter.Operator\022-\n\005value\030\003 \002(\0132\036" +
        ".apphosting.datastore.v4.Value\"{\n\bOperat" +
        "or\022\r\n\tLESS_THAN\020\001\022\026\n\022LESS_THAN_OR_EQUAL\020" +
        "\002\022\020\n\fGREATER_THAN\020\003\022\031\n\025GREATER_THAN_OR_E" +
        "QUAL\020\004\022\t\n\005EQUAL\020\005\022\020\n\fHAS_ANCESTOR\020\013\"\260\001\n" +
        "\bGqlQuery\022\024\n\014query_string\030\001 \002(\t\022\034\n\rallo" +
        "w_literal\030\002 \001(\b:\005false\0226\n\bname_arg\030\003 \003(\013" +
        "2$.apphosting.datastore.v4.GqlQueryArg\0228" +
        "\n\nnumber_arg\030\004 \003(\0132$.apphosting.datastor" +
        "e.v4.GqlQueryArg\"J\n\013GqlQueryArg\022\f\n\004name\030" +
        "\001 \001(\t\022-\n\005value\030\002 \002(\0132\036.apphosting.datast" +
        "ore.v4.Value\"\367\002\n\020QueryResultBatch\022L\n\022ent" +
        "ity_result_type\030\001 \002(\01620.apphosting.datas" +
        "tore.v4.EntityResult.ResultType\022<\n\rentit" +
        "y_result\030\002 \003(\0132%.apphosting.datastore.v4." +
        "EntityResult\022\022\n\nend_cursor\030\004 \001(\f\022O\n\014more" +
        "_results\030\005 \002(\01629.apphosting.datastore.v4." +
        "QueryResultBatch.MoreResultsType\022\032\n\017skip" +
        "ped_results\030\006 \001(\005:\0010\"V\n\017MoreResultsType\022" +
        "\020\n\014NOT_FINISHED\020\001\022\034\n\030MORE_RESULTS_AFTER_" +
        "LIMIT\020\002\022\023\n\017NO_MORE_RESULTS\020\003\"\265\001\n\013ReadOpt" +
        "ions\022W\n\020read_consistency\030\001 \001(\01624.apphosti" +
        "ng.datastore.v4.ReadOptions.ReadConsisten" +
        "cy:\007DEFAULT\022\023\n\013transaction\030\002 \001(\f\"8\n\017Read" +
        "Consistency\022\013\n\007DEFAULT\020\000\022\n\n\006STRONG\020\001\022\f\n\b" +
        "EVENTUAL\020\002\"s\n\nGetRequest\022:\n\014read_options" +
        "\030\001 \001(\0132$.apphosting.datastore.v4.ReadOpti" +
        "ons\022)\n\003key\030\003 \003(\0132\034.apphosting.datastore.v" +
        "4.Key\"\253\001\n\013GetResponse\0224\n\005found\030\001 \003(\0132%.a" +
        "pphosting.datastore.v4.EntityResult\0226\n\007m" +
        "issing\030\002 \003(\0132%.apphosting.datastore.v4.En" +
        "tityResult\022.\n\bdeferred\030\003 \003(\0132\034.apphostin" +
        "g.datastore.v4.Key\"\253\002\n\017RunQueryRequest\022:\n" +
        "\014read_options\030\001 \001(\0132$.apphosting.datasto" +
        "re.v4.ReadOptions\022:\n\014partition_id\030\002 \001(\0132$" +
        ".apphosting.datastore.v4.PartitionId\022-\n\005q" +
        "uery\030\003 \001(\0132\036.apphosting.datastore.v4.Quer" +
        "y\0224\n\tgql_query\030\007 \001(\0132!.apphosting.datast" +
        "ore.v4.GqlQuery\022\035\n\025min_safe_time_seconds" +
        "\030\004 \001(\003\022\034\n\024suggested_batch_size\030\005 \001(\005\"\226\001\n" +
        "\020RunQueryResponse\0228\n\005batch\030\001 \002(\0132).apphos" +
        "ting.datastore.v4.QueryResultBatch\022\024\n\014que" +
        "ry_handle\030\002 \001(\f\0222\n\005index\030\003 \003(\0132#.storage" +
        "_onestore_v3.CompositeIndex\",\n\024ContinueQu" +
        "eryRequest\022\024\n\014query_handle\030\001 \002(\f\"Q\n\025Cont" +
        "inueQueryResponse\0228\n\005batch\030\001 \002(\0132).apphos" +
        "ting.datastore.v4.QueryResultBatch\"S\n\027Beg" +
        "inTransactionRequest\022\032\n\013cross_group\030\001 \001(" +
        "\b:\005false\022\034\n\rcross_request\030\002 \001(\b:\005false\"/\n" +
        "\030BeginTransactionResponse\022\023\n\013transaction" +
        "\030\001 \002(\f\"&\n\017RollbackRequest\022\023\n\013transaction" +
        "\030\001 \002(\f\"\022\n\020RollbackResponse\"Y\n\rCommitReque" +
        "st\022\023\n\013transaction\030\001 \002(\f\0223\n\bmutation\030\002 \001(" +
        "\0132!.apphosting.datastore.v4.Mutation\"R\n\016" +
        "CommitResponse\022@\n\017mutation_result\030\001 \001(\0132\'" +
        ".apphosting.datastore.v4.MutationResult\"C" +
        "\n\014WriteRequest\0223\n\bmutation\030\001 \002(\0132!.appho" +
        "sting.datastore.v4.Mutation\"Q\n\rWriteResp" +
        "onse\022@\n\017mutation_result\030\001 \002(\0132\'.apphosti" +
        "ng.datastore.v4.MutationResult\"s\n\022Alloca" +
        "teIdsRequest\022.\n\010allocate\030\001 \003(\0132\034.apphost" +
        "ing.datastore.v4.Key\022-\n\007reserve\030\002 \003(\0132\034.a" +
        "pphosting.datastore.v4.Key\"F\n\023AllocateId" +
        "sResponse\022/\n\tallocated\030\001 \003(\0132\034.apphostin" +
        "g.datastore.v4.Key*\201\002\n\tErrorCode\022\017\n\013BAD_" +
        "REQUEST\020\001\022\032\n\026CONCURRENT_TRANSACTION\020\002\022\022\n" +
        "\016INTERNAL_ERROR\020\003\022\016\n\nNEED_INDEX\020\004\022\013\n\007TIM" +
        "EOUT\020\005\022\025\n\021PERMISSION_DENIED\020\006\022\022\n\016BIGTABL" +
        "E_ERROR\020\007\022 \n\034COMMITTED_BUT_STILL_APPLYING" +
        "\020\b\022\027\n\023CAPABILITY_DISABLED\020\t\022\031\n\025TRY_ALTERN" +
        "ATE_BACKEND\020\n\022\025\n\021SAFE_TIME_TOO_OLD\020\0132\276\006\n\022" +
        "DatastoreV4Service\022y\n\020BeginTransaction\0220." +
        "apphosting.datastore.v4.BeginTransactionR" +
        "equest\0321.apphosting.datastore.v4.BeginTra" +
        "nsactionResponse\"\000\022a\n\010Rollback\022(.apphosti" +
        "ng.datastore.v4.RollbackRequest\032).apphost" +
        "ing.datastore.v4.RollbackResponse\"\000\022[\n\006Co" +
        "mmit\022&.apphosting.datastore.v4.CommitRequ" +
        "est\032\'.apphosting.datastore.v4.CommitRespo" +
        "nse\"\000\022X\n\005Write\022%.apphosting.datastore.v4." +
        "WriteRequest\032&.apphosting.datastore.v4.Wr" +
        "iteResponse\"\000\022a\n\010RunQuery\022(.apphosting.da" +
        "tastore.v4.RunQueryRequest\032).apphosting.d" +
        "atastore.v4.RunQueryResponse\"\000\022p\n\rContinu" +
        "eQuery\022-.apphosting.datastore.v4.Continue" +
        "QueryRequest\032..apphosting.datastore.v4.Co" +
        "ntinueQueryResponse\"\000\022R\n\003Get\022#.apphosting" +
        ".datastore.v4.GetRequest\032$.apphosting.dat" +
        "astore.v4.GetResponse\"\000\022j\n\013AllocateIds\022+." +
        "apphosting.datastore.v4.AllocateIdsReques" +
        "t\032,.apphosting.datastore.v4.AllocateIdsRe" +
        "sponse\"\000B!\n\037com.google.apphosting.datastore"
    };
    // The runtime builds the descriptor internally and only exposes it through this callback, so
    // this anonymous object is the one place where the result is captured.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
    {
      // Called by the protobuf runtime after the serialized bytes have been parsed and
      // cross-linked with the dependency descriptors. The root argument is the complete
      // FileDescriptor for this schema. The returned ExtensionRegistry lets the runtime re-parse
      // the descriptor so that custom options are recognized.
      @Override
      public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root)
      {
        // The static field is named through the class because this code runs inside an anonymous
        // inner class. The write happens during the outer class's initialization, so no other
        // thread can read the field before it is set.
        DatastoreV4InternalDescriptors.descriptor = root;
        // Returning null tells the runtime there are no extensions to re-parse with, so the
        // descriptor stored on the previous line is the one that is kept.
        return null;
      }
    };
    // The runtime joins the strings in descriptorData in order and parses them as one descriptor.
    // Here the literals are folded by the compiler into a single array element. The two trailing
    // arrays are parallel: the first class name supplies the descriptor for the first proto path,
    // and the second supplies the second, so both arrays must keep the same length and order. Each
    // named dependency class is found relative to this class, so reading its descriptor runs that
    // class's own static initializer before this file is linked. That means the dependency
    // descriptors always exist by the time this one is built.
    Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, DatastoreV4InternalDescriptors.class, new String[]
    {
        "com.google.apphosting.datastore.EntityV4InternalDescriptors",
        "com.google.appengine.repackaged.com.google.storage.onestore.v3.proto2api.OnestoreEntityInternalDescriptors"
    }, new String[]
    {
        "apphosting/datastore/entity_v4.proto",
        "storage/onestore/v3/entity.proto"
    }, assigner);
  }
}
