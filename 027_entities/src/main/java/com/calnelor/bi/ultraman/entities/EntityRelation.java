/*
 * Lombok data record for one relation: its type, an identity flag, the boId and joinBoId it links,
 * and a name; toBuilder gives edited copies.
 */
package com.calnelor.bi.ultraman.entities;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class EntityRelation {

    private String id;
    private EntityRelationType relationType;
    private boolean identity;
    private String boId;
    private String joinBoId;
    private String relName;
}
